package soldatro.wamswelladriaticwidget.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import soldatro.wamswelladriaticwidget.R;

/**
 * Definition of a home screen widget.
 */
public class WidgetActivity extends AppWidgetProvider {

    // Shared Preference Constants.
    public static final String tsPref = "tsPref";
    public static SharedPreferences shrpref;
    public static SharedPreferences.Editor editor;

    /**
     * Action that onReceive treats as an alarm-driven update.
     */
    public static final String ACTION_AUTO_UPDATE = "AUTO_UPDATE";

    /**
     * Static and shared by every widget instance; it lasts only as long as the process.
     */
    public static Boolean requestUpdateDataChange = false;

    public static long lastRefreshTime = 0;

    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        appWidgetManager.updateAppWidget(appWidgetId, null);
        Intent i = new Intent(context, FlipperWidgetService.class);
        i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Data set to the intent's own URI makes each widget's service intent distinct, since
        // intent equality ignores extras; otherwise widgets could share one adapter.
        i.setData(Uri.parse(i.toUri(Intent.URI_INTENT_SCHEME)));
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_activity);
        rv.setRemoteAdapter(R.id.flipper, i);
        rv.setEmptyView(R.id.flipper, R.id.empty_view);

        Intent intentUpdate = new Intent(context, WidgetActivity.class);
        intentUpdate.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        int[] idArray = new int[]{appWidgetId};
        intentUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, idArray);
        intentUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

        // The widget id as request code keeps one PendingIntent per widget, because extras alone
        // would not make them distinct.
        PendingIntent pendingUpdate = PendingIntent.getBroadcast(context,
                appWidgetId, intentUpdate,
                PendingIntent.FLAG_IMMUTABLE);
        rv.setOnClickPendingIntent(R.id.refreshWidgetButton, pendingUpdate);
        rv.setBoolean(R.id.refreshWidgetButton, "setEnabled", true);
        rv.setViewVisibility(R.id.refreshWidgetButton, View.VISIBLE);

        appWidgetManager.updateAppWidget(appWidgetId, rv);
    }

    @Override
    public void onEnabled(Context context) {
    }

    /**
     * When a widget is added (deployed) to a home screen, or the home screen
     * executes a periodic widget refresh, each appWidgetId of each instance of the
     * relevant widget will be delivered to the WidgetProvider as part of the array
     * appWidgetIds[].
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Iterate through all appWidgetIds of this WidgetActivity and update each one.
        for (int appWidgetId : appWidgetIds) {

            // Notify the AppWidgetManager that the collection data of this widget changed.
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.flipper);

            // Call static method.
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            // Each widget id has its own alarm, so each one is stopped separately.
            AppWidgetAlarm appWidgetAlarm = new AppWidgetAlarm(context.getApplicationContext());
            appWidgetAlarm.stopAlarm(appWidgetId);
        }
        super.onDeleted(context, appWidgetIds);
    }

    /**
     * Handles manual refresh requests and automatic updates sent by the alarm.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        /*
         * If refresh button is pressed, then request a data update from the
         * RemoteViewsFactory.
         */
        if (intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
            // Set before super.onReceive so it is already true when the update is dispatched to
            // onUpdate.
            requestUpdateDataChange = true;
        }

        /*
         * If automatic updates are send, then update the AppWidget.
         */
        if (intent.getAction().equals(ACTION_AUTO_UPDATE)) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(context.getPackageName(),
                    WidgetActivity.class.getName()));
            requestUpdateDataChange = true;

            // The default id matches no widget, so an alarm without this extra updates nothing.
            int updateSpecificWidgetId = intent.getIntExtra("WIDGET_ID"
                    , AppWidgetManager.INVALID_APPWIDGET_ID);

            // Check which widget is related to the alarm manager request by comparing
            // the sent widget id with the list of current widgets. If there is a match
            // then update that widget only.
            for (int i : ids) {
                // Only an id still among the current widgets is handled, so an alarm left for a
                // removed widget has no effect.
                if (updateSpecificWidgetId == i) {
                    onUpdateSpecific(context, appWidgetManager, updateSpecificWidgetId);
                }
            }
        }
        // Dispatches the standard widget actions to onUpdate, onDeleted and onDisabled; it must
        // run after the flag is set.
        super.onReceive(context, intent);

    }

    @Override
    public void onDisabled(Context context) {
        // Stops the alarm of any id still registered when the last instance goes.
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = appWidgetManager
                .getAppWidgetIds(new ComponentName(context.getPackageName(), getClass().getName()));
        for (int appWidgetId : appWidgetIds) {
            AppWidgetAlarm appWidgetAlarm = new AppWidgetAlarm(context.getApplicationContext());
            appWidgetAlarm.stopAlarm(appWidgetId);
        }
        super.onDisabled(context);
    }

    public void onUpdateSpecific(Context context, AppWidgetManager appWidgetManager, int appId) {
        onUpdate(context, appWidgetManager, new int[]{appId});
    }
}
