/*
 * Supplies the views behind a widget's flipper. The factory downloads every address in the
 * image_urls array resource, decodes each one to a bitmap and serves one widget_item view per
 * bitmap. onDataSetChanged reloads only when WidgetActivity.requestUpdateDataChange is set or
 * nothing is cached yet. It clears that static flag after loading, so the first factory to reload
 * consumes the request, and other factories that already hold images keep them.
 */
package soldatro.wamswelladriaticwidget.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import soldatro.wamswelladriaticwidget.R;

/**
 * Gives the flipper of a widget its views, one per forecast image.
 */
public class FlipperWidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // Each call makes a new factory with an empty list, so that factory's first
        // onDataSetChanged always downloads.
        return new FlipperRemoteViewsFactory(this.getApplicationContext());
    }

    static class FlipperRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {

        private final Context mContext;
        /**
         * Swapped for a complete new list after a load rather than filled in place, so readers see
         * the old list until the new one is ready.
         */
        private List<WidgetItem> mWidgetItems = new ArrayList<>();

        FlipperRemoteViewsFactory(Context context) {
            mContext = context;
        }

        @Override
        public void onCreate() {
        }

        // The home screen calls this on a background thread, so the images load here.
        @Override
        public void onDataSetChanged() {
            // The cached images are kept unless a refresh was asked for. An empty list, whether
            // from a first call or because every image failed, always retries.
            if (!WidgetActivity.requestUpdateDataChange && !mWidgetItems.isEmpty()) {
                return;
            }
            List<WidgetItem> items = new ArrayList<>();
            for (String address : mContext.getResources().getStringArray(R.array.image_urls)) {
                // An image that cannot be loaded is left out, so the others still show.
                try (InputStream in = new URL(address).openStream()) {
                    Bitmap bitmap = BitmapFactory.decodeStream(in);
                    // decodeStream returns null for data it cannot decode, and such entries are
                    // dropped like failed downloads.
                    if (bitmap != null) {
                        items.add(new WidgetItem(bitmap));
                    }
                } catch (IOException ignored) {
                }
            }
            mWidgetItems = items;
            // Cleared only after the new list is in place. If no image loaded, the list stays
            // empty and the next call loads again.
            WidgetActivity.requestUpdateDataChange = false;
        }

        @Override
        public void onDestroy() {
            mWidgetItems.clear();
        }

        @Override
        public int getCount() {
            return mWidgetItems.size();
        }

        @Override
        public RemoteViews getViewAt(int position) {
            RemoteViews rv = new RemoteViews(mContext.getPackageName(), R.layout.widget_item);
            // position runs from 0 to getCount() minus 1, against the list loaded last.
            rv.setImageViewBitmap(R.id.widget_image, mWidgetItems.get(position).bitmap);
            return rv;
        }

        @Override
        public RemoteViews getLoadingView() {
            // Null lets the host use its default loading view.
            return null;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id.
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }
    }
}
