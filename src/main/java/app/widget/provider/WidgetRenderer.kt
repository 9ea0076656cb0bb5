package app.widget.provider

import android.content.Context
import android.widget.RemoteViews

/** What one widget draws: its layout and the values set on it. */
interface WidgetRenderer {
    val layout: Int

    fun draw(context: Context, views: RemoteViews)
}

object WidgetViews {
    /** The views of widget appWidgetId, drawn by renderer. */
    @JvmStatic
    fun build(context: Context, appWidgetId: Int, renderer: WidgetRenderer): RemoteViews =
        RemoteViews(context.packageName, renderer.layout).also { renderer.draw(context, it) }
}
