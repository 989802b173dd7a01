package soldatro.wamswelladriaticwidget.widget;

import android.graphics.Bitmap;

/**
 * Simple container for a widget image.
 */
public class WidgetItem {

    /**
     * Public and mutable; callers read and replace it directly.
     */
    public Bitmap bitmap;

    public WidgetItem(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

}
