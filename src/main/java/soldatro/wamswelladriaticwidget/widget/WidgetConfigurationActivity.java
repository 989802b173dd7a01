/*
 * Lets the user choose an automatic refresh interval when a widget is placed. onCreate first marks
 * the result as cancelled, fills the spinner with interval labels, and reads the widget id from
 * the launching intent, closing at once if none is given. On the button press, the chosen label is
 * looked up in the rateOptions map to get an interval. An AppWidgetAlarm is then scheduled for
 * that widget unless no refresh was chosen, the widget is drawn through
 * WidgetActivity.updateAppWidget, and the id is returned with an OK result.
 */
package soldatro.wamswelladriaticwidget.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import java.util.HashMap;
import java.util.Map;

import soldatro.wamswelladriaticwidget.R;

/**
 * Simple configuration activity in order to automatically send updates to the user's
 * home screen(s).
 */
public class WidgetConfigurationActivity extends Activity {

    int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    int selectedRefreshRateValue = 604800000;

    Map<String, Integer> map;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.widget_configuration);
        // Setting the cancelled result first means that leaving by back press, or by the early
        // finish below, reports failure, so the host does not keep the widget.
        setResult(RESULT_CANCELED);

        Spinner refreshRateSpinner = findViewById(R.id.refresh_rate_spinner);

        map = rateOptions();
        // Each label must equal a key in rateOptions exactly, since the selected label is looked
        // up there by string.
        String[] rateLabels = new String[]{
                "No automatic refresh", "2 hours", "3 hours",
                "6 hours", "12 hours", "24 hours"
        };

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                R.layout.widget_spinner_item, rateLabels);

        refreshRateSpinner.setAdapter(adapter);

        Button setupWidgetButton = findViewById(R.id.setupWidget);

        setupWidgetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = WidgetConfigurationActivity.this;

                String refreshRate = refreshRateSpinner.getSelectedItem().toString();

                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

                if (!refreshRate.equals("No automatic refresh")) {
                    AppWidgetAlarm appWidgetAlarm = new AppWidgetAlarm(context.getApplicationContext());
                    // A label missing from the map keeps the previous interval instead of unboxing
                    // a null.
                    if (map.get(refreshRate) != null) {
                        selectedRefreshRateValue = map.get(refreshRate);
                    }
                    appWidgetAlarm.setInterval(selectedRefreshRateValue);
                    appWidgetAlarm.setAppWidgetId(mAppWidgetId);
                    appWidgetAlarm.startAlarm();
                }

                // mAppWidgetId is read when the button is clicked, after onCreate has filled it
                // from the intent.
                WidgetActivity.updateAppWidget(context, appWidgetManager, mAppWidgetId);
                Intent resultValue = new Intent();
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
                setResult(RESULT_OK, resultValue);
                finish();
            }
        });

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }
    }

    private Map<String, Integer> rateOptions() {
        Map<String, Integer> map = new HashMap<>();
        // Values are milliseconds; for example, "2 hours" gives 2 × 3,600,000 = 7200000. This
        // first entry never starts an alarm, because that label skips scheduling.
        map.put("No automatic refresh", 604800000);
        map.put("2 hours", 7200000);
        map.put("3 hours", 10800000);
        map.put("6 hours", 21600000);
        map.put("12 hours", 43200000);
        map.put("24 hours", 86400000);
        return map;
    }

}
