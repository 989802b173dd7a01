/*
 * Schedules and cancels a repeating broadcast to WidgetActivity that carries ACTION_AUTO_UPDATE
 * and a widget id under "WIDGET_ID". Callers set the interval and the widget id before calling
 * startAlarm. The first firing comes one interval after now on the elapsed-realtime clock, and
 * that clock type does not wake the device. stopAlarm rebuilds the pending intent from the id
 * passed to it, not from the stored field.
 */
package soldatro.wamswelladriaticwidget.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/**
 * Repeating alarm that sends ACTION_AUTO_UPDATE to WidgetActivity for one widget.
 */
public class AppWidgetAlarm {

    private final Context mContext;
    /**
     * In milliseconds, as AlarmManager takes them, and zero until setInterval runs.
     */
    private long interval;
    /**
     * startAlarm uses whatever id is stored here; it is zero until setAppWidgetId runs.
     */
    private int appWidgetId;

    public AppWidgetAlarm(Context context) {
        mContext = context;
    }

    public void setInterval(long interval) {
        this.interval = interval;
    }

    public void setAppWidgetId(int appWidgetId) {
        this.appWidgetId = appWidgetId;
    }

    public void startAlarm() {
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        // With an interval of 7200000 the alarm first fires two hours from now and then every two
        // hours.
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + interval, interval, getPendingIntent(appWidgetId));
    }

    public void stopAlarm(int appWidgetId) {
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        // Pending intents match on request code and intent target and action, not on extras, so
        // the id must be the one the alarm was started with.
        alarmManager.cancel(getPendingIntent(appWidgetId));
    }

    private PendingIntent getPendingIntent(int appWidgetId) {
        Intent alarmIntent = new Intent(mContext, WidgetActivity.class);
        alarmIntent.setAction(WidgetActivity.ACTION_AUTO_UPDATE);
        alarmIntent.putExtra("WIDGET_ID", appWidgetId);
        // The widget id as request code keeps one alarm per widget, so that stopping one leaves
        // the others.
        return PendingIntent.getBroadcast(mContext, appWidgetId, alarmIntent,
                PendingIntent.FLAG_IMMUTABLE);
    }
}
