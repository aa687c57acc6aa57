package lt.lanlelin.protegus2;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.RemoteViews;

/**
 * Home-screen widget of one area. Settings keeps the area each placed widget shows under
 * "area_widget_" + its widget id.
 */
public class AreaWidget extends AppWidgetProvider {

    /**
     * Redraws every area widget of that area from a push: the status icon number (on red when
     * alarmed), the pgm reaction when it can run (green when it was on), the last person and the
     * status time, in seconds.
     */
    public static void updateWidgetByArea(Context context, int areaId, boolean alarmed, int icon, boolean canReact,
                                          boolean reactionWasOn, long statusTime, String personName) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        for (int widgetId : manager.getAppWidgetIds(new ComponentName(context, AreaWidget.class))) {
            if (Settings.get().getInt("area_widget_" + widgetId, 0) != areaId) {
                continue;
            }
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.area_widget);
            views.setTextViewText(R.id.areaStatus, String.valueOf(icon));
            views.setInt(R.id.areaStatus, "setBackgroundResource", alarmed ? R.color.area_alarmed : R.color.area_normal);
            views.setViewVisibility(R.id.areaReaction, canReact ? View.VISIBLE : View.GONE);
            views.setInt(R.id.areaReaction, "setBackgroundResource", reactionWasOn ? R.color.state_on : R.color.state_off);
            String lastPerson = personName;
            if (statusTime > 0) {
                lastPerson += " " + DateFormat.format("yyyy-MM-dd HH:mm", statusTime * 1000);
            }
            views.setTextViewText(R.id.areaLastPerson, lastPerson);
            manager.updateAppWidget(widgetId, views);
        }
    }
}
