/*
 * Registers a RemoteViews preview for one widget provider in the home-screen category through
 * AppWidgetManager, returning the platform's success flag.
 */
package app.widget.spec;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.widget.RemoteViews;

public abstract class WidgetPreviews {

    public static boolean setPreview(AppWidgetManager manager, ComponentName provider, RemoteViews preview) {
        return manager.setWidgetPreview(provider, AppWidgetProviderInfo.WIDGET_CATEGORY_HOME_SCREEN, preview);
    }

}
