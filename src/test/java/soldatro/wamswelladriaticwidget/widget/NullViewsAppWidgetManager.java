/*
 * Robolectric shadow of AppWidgetManager for the tests. It drops updates that carry null views
 * instead of passing them to the standard shadow. It records each data-change notification by
 * widget id rather than forwarding it.
 */
package soldatro.wamswelladriaticwidget.widget;

import android.appwidget.AppWidgetManager;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The tests' host: takes null views as a device does, and records data changes.
 */
@Implements(AppWidgetManager.class)
public class NullViewsAppWidgetManager extends ShadowAppWidgetManager {

    /**
     * Appended in call order with duplicates kept; tests clear it to count only later
     * notifications.
     */
    public final List<Integer> dataChangedIds = new ArrayList<>();

    @Implementation
    @Override
    protected void updateAppWidget(int appWidgetId, RemoteViews views) {
        if (views != null) {
            super.updateAppWidget(appWidgetId, views);
        }
    }

    @Implementation
    protected void notifyAppWidgetViewDataChanged(int appWidgetId, int viewId) {
        dataChangedIds.add(appWidgetId);
    }
}
