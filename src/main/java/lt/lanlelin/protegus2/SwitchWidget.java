package lt.lanlelin.protegus2;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.widget.RemoteViews;

/**
 * Home-screen switch widget of one pgm. Settings keeps the pgm each placed widget shows under
 * "switch_widget_" + its widget id.
 */
public class SwitchWidget extends AppWidgetProvider {

    /**
     * Redraws every switch widget of that pgm: its icon number, on green when the pgm is on.
     */
    public static void updateWidgetByPgm(Context context, int pgmId, boolean on, int icon) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        for (int widgetId : manager.getAppWidgetIds(new ComponentName(context, SwitchWidget.class))) {
            if (Settings.get().getInt("switch_widget_" + widgetId, 0) != pgmId) {
                continue;
            }
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.switch_widget);
            views.setTextViewText(R.id.pgmState, String.valueOf(icon));
            views.setInt(R.id.pgmState, "setBackgroundResource", on ? R.color.state_on : R.color.state_off);
            manager.updateAppWidget(widgetId, views);
        }
    }
}
