package com.one4studio.iconpack

import android.Manifest
import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.RemoteViews
import android.widget.TextView
import app.billing.BillingManager
import app.widget.WeatherWidgetHelper
import app.widget.provider.WidgetViews
import app.widget.spec.PreviewKind
import app.widget.spec.WidgetCatalog
import app.widget.spec.WidgetPreview
import app.widget.spec.WidgetPreviews
import com.one4studio.iconpack.widget.liquidclock.LiquidClockRenderer
import com.one4studio.iconpack.widget.liquiddate.LiquidDateRenderer
import credits.CreditsRepository
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import lifetime.LifetimeManager
import unlock.UnlockManager
import weather.WeatherData

/** Lists the widgets (a tap asks the launcher to pin one) and the products on sale (a tap buys one). */
class MainActivity : Activity() {
    private val scope = MainScope()
    private lateinit var billingManager: BillingManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        billingManager = BillingManager(this, UnlockManager(this), LifetimeManager(this), CreditsRepository(this))
        billingManager.startConnection()
        if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION), 0)
        }

        val manager = AppWidgetManager.getInstance(this)
        val widgetList = requireViewById<LinearLayout>(R.id.widgetList)
        for (spec in WidgetCatalog.activeWidgets) {
            val provider = ComponentName(this, spec.receiver)
            val views = previewViews(spec.preview)
            if (views != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                val preview = WidgetPreview(spec.receiver, views)
                WidgetPreviews.setPreview(manager, ComponentName(this, preview.receiver), preview.views)
            }
            widgetList.addView(row("${spec.label}  ${spec.sizeLabel}") { manager.requestPinAppWidget(provider, null, null) })
        }

        val productList = requireViewById<LinearLayout>(R.id.productList)
        scope.launch {
            billingManager.productDetailsFlow.collect { details ->
                productList.removeAllViews()
                for (productId in details.keys) {
                    productList.addView(row(productId) { billingManager.launchPurchaseFlow(this@MainActivity, productId) })
                }
            }
        }
        val eventView = requireViewById<TextView>(R.id.billingEvent)
        scope.launch { billingManager.purchaseEvents.collect { eventView.text = it.toString() } }
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    private fun row(text: String, onClick: () -> Unit) = TextView(this).apply {
        this.text = text
        setPadding(0, 24, 0, 24)
        setOnClickListener { onClick() }
    }

    /** The picker's preview, from the widget's own builder. */
    private fun previewViews(kind: PreviewKind): RemoteViews? = when (kind) {
        PreviewKind.LIQUID_CLOCK_ROUNDED -> WidgetViews.build(this, 0, LiquidClockRenderer.ROUNDED)
        PreviewKind.LIQUID_CLOCK_TECH -> WidgetViews.build(this, 0, LiquidClockRenderer.TECH)
        PreviewKind.LIQUID_CLOCK_DECO -> WidgetViews.build(this, 0, LiquidClockRenderer.DECO)
        PreviewKind.DATE -> WidgetViews.build(this, 0, LiquidDateRenderer)
        PreviewKind.LIQUID_WEATHER -> WeatherWidgetHelper.buildWeatherWidgetViews(this, 0, WeatherData(0, true, 24.0, "Clear sky"))
        PreviewKind.STUDIO_WEATHER -> WeatherWidgetHelper.buildPreviewViews(this, isPreview = true)
        else -> null
    }
}
