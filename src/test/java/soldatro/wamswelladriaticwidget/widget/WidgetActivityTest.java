/*
 * Robolectric tests of the widget. They cover the configuration result and alarm scheduling, the
 * flipper factory loading served images, refreshes from the button and from the alarm, and alarm
 * cleanup on deletion and disabling. Helpers create widgets through the shadow manager, fire
 * alarms through their pending intents and reach the flipper's service intent by reflection.
 * WidgetActivity.requestUpdateDataChange is static and outlives each test, so the alarm test
 * resets it before checking that the alarm sets it.
 */
package soldatro.wamswelladriaticwidget.widget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterViewFlipper;
import android.widget.ImageView;
import android.widget.RemoteViewsService.RemoteViewsFactory;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;

import soldatro.wamswelladriaticwidget.R;

@RunWith(RobolectricTestRunner.class)
public class WidgetActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The cast holds only when NullViewsAppWidgetManager is the AppWidgetManager shadow in effect.
     */
    private final NullViewsAppWidgetManager manager =
            Shadow.extract(AppWidgetManager.getInstance(context));

    private List<ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    private int addWidget() {
        // Makes every update build new views, so tests can detect a redraw by comparing view
        // objects.
        manager.setAlwaysRecreateViewsDuringUpdate(true);
        return manager.createWidget(WidgetActivity.class, R.layout.widget_activity);
    }

    /**
     * ratePosition is the spinner index. Per the tests, 0 starts no alarm and 2 gives 10800000 ms.
     */
    private Activity configure(int ratePosition) {
        // Id 7 is bound to the provider first so that the configuration activity has a real widget
        // to draw.
        manager.bindAppWidgetId(7, new ComponentName(context, WidgetActivity.class));
        Intent intent = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7);
        Activity activity = Robolectric.buildActivity(WidgetConfigurationActivity.class, intent)
                .setup().get();
        ((Spinner) activity.findViewById(R.id.refresh_rate_spinner)).setSelection(ratePosition);
        activity.findViewById(R.id.setupWidget).performClick();
        return activity;
    }

    private int widgetIdOf(ScheduledAlarm alarm) {
        // Reads the id AppWidgetAlarm put under WIDGET_ID, and returns 0 when the extra is absent.
        return shadowOf(alarm.operation).getSavedIntent().getIntExtra("WIDGET_ID", 0);
    }

    private PendingIntent startAlarm(int appWidgetId) {
        AppWidgetAlarm alarm = new AppWidgetAlarm(context);
        alarm.setInterval(7200000);
        alarm.setAppWidgetId(appWidgetId);
        alarm.startAlarm();
        // Returns that widget's pending intent so a test can fire it with send(). get() throws if
        // no alarm carries the id.
        return alarms().stream().filter(a -> widgetIdOf(a) == appWidgetId).findFirst().get().operation;
    }

    private RemoteViewsFactory factoryFor(int appWidgetId) {
        View flipper = manager.getViewFor(appWidgetId).findViewById(R.id.flipper);
        // The flipper's adapter and its service intent are private framework fields, reached here
        // by name through reflection.
        Intent intent = ReflectionHelpers.callInstanceMethod(
                ReflectionHelpers.getField(flipper, "mRemoteViewsAdapter"), "getRemoteViewsServiceIntent");
        RemoteViewsFactory factory = Robolectric.buildService(FlipperWidgetService.class, intent)
                .create().get().onGetViewFactory(intent);
        // Loads once, as the host would before it first asks for views.
        factory.onDataSetChanged();
        return factory;
    }

    @Test
    public void savingThreeHoursStartsThatAlarmDrawsTheWidgetAndReturnsOk() {
        Activity activity = configure(2);
        // Position 2 gives 3 × 3600000 = 10800000 ms.
        assertEquals(10800000, alarms().get(0).interval);
        assertEquals(7, widgetIdOf(alarms().get(0)));
        assertNotNull(manager.getViewFor(7).findViewById(R.id.flipper));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(7, shadowOf(activity).getResultIntent()
                .getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
    }

    @Test
    public void configuringWithoutRefreshStartsNoAlarmAndWithoutIdCancels() {
        configure(0);
        assertTrue(alarms().isEmpty());

        Activity activity = Robolectric.buildActivity(WidgetConfigurationActivity.class).setup().get();
        // Without EXTRA_APPWIDGET_ID the activity finishes at once and reports RESULT_CANCELED.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void theFlipperShowsOneViewPerServedImageAndTheEmptyViewBefore() {
        int id = addWidget();
        AdapterViewFlipper flipper = manager.getViewFor(id).findViewById(R.id.flipper);
        // No factory has loaded yet, so the flipper shows its empty view.
        assertEquals(View.VISIBLE, flipper.getEmptyView().getVisibility());

        RemoteViewsFactory factory = factoryFor(id);
        // Three images are served, so three views exist and index 2 is the last one.
        assertEquals(3, factory.getCount());
        assertNotNull(((ImageView) factory.getViewAt(2).apply(context, null)).getDrawable());
    }

    @Test
    public void theRefreshButtonLoadsAfreshLeavingOutAMissingImage() {
        int id = addWidget();
        RemoteViewsFactory factory = factoryFor(id);
        File image = new File("stubs/images/2.png");
        File aside = new File("target/2.png");
        // Moving the file makes that one download fail. The finally block restores it so later
        // tests see all three images.
        assertTrue(image.renameTo(aside));
        try {
            factory.onDataSetChanged();
            // No refresh was requested, so the cached list is kept and the count stays 3 despite
            // the missing file.
            assertEquals(3, factory.getCount());

            manager.getViewFor(id).findViewById(R.id.refreshWidgetButton).performClick();
            // Runs the broadcast the click sent, so the provider sets the flag and notifies the
            // flipper.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(WidgetActivity.requestUpdateDataChange);
            assertTrue(manager.dataChangedIds.contains(id));
            factory.onDataSetChanged();
            // The reload leaves out the missing image, giving 2 views, and clears the flag.
            assertEquals(2, factory.getCount());
            assertFalse(WidgetActivity.requestUpdateDataChange);
        } finally {
            aside.renameTo(image);
        }
    }

    @Test
    public void theAlarmRefreshesItsWidgetAloneAndNothingForAGoneOne() throws Exception {
        int id = addWidget();
        addWidget();
        View before = manager.getViewFor(id);
        manager.dataChangedIds.clear();

        // 99 names no widget, so this broadcast must neither redraw nor notify anything.
        startAlarm(99).send();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(before, manager.getViewFor(id));
        assertTrue(manager.dataChangedIds.isEmpty());

        WidgetActivity.requestUpdateDataChange = false;
        startAlarm(id).send();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(WidgetActivity.requestUpdateDataChange);
        assertEquals(List.of(id), manager.dataChangedIds);
        // A new view object shows that the widget was redrawn.
        assertNotSame(before, manager.getViewFor(id));
    }

    @Test
    public void deletingAWidgetStopsItsAlarmAloneAndDisablingStopsTheRest() {
        int id = addWidget();
        int other = addWidget();
        startAlarm(id);
        startAlarm(other);
        WidgetActivity provider = new WidgetActivity();

        // The deletion broadcast goes through onReceive, and only the deleted id's alarm is
        // cancelled.
        provider.onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        assertEquals(1, alarms().size());
        assertEquals(other, widgetIdOf(alarms().get(0)));

        provider.onDisabled(context);
        assertTrue(alarms().isEmpty());
    }
}
