/*
 * Lists the home-screen widgets the app offers as two fixed sets of WidgetSpec and selects one as
 * active. relicaEnabled tests whether the name "relica" is in a built-in array of names. That
 * array includes it, so as written activeWidgets is relicaWidgets.
 */
package app.widget.spec;

import studio.BatteryPanelWidgetReceiver;
import studio.BentoClockWidgetReceiver;
import studio.BoldWeatherWidgetReceiver;
import studio.PosterDateWidgetReceiver;
import studio.WeekViewWidgetReceiver;

import weather.WeatherWidgetReceiver;

import minimal.MinimalClockWidgetReceiver;

import weatherlarge.WeatherLargeWidgetReceiver;

import battery.BatteryWidgetReceiver;

import bigclock.BigClockWidgetReceiver;

import clock.ClockWidgetReceiver;

import clockbattery.ClockBatteryWidgetReceiver;

import clockdate.ClockDateWidgetReceiver;

import combo.ComboWidgetReceiver;

import date.DateWidgetReceiver;

import com.one4studio.iconpack.widget.liquidclock.DecoLiquidClockReceiver;
import com.one4studio.iconpack.widget.liquidclock.RoundedLiquidClockReceiver;
import com.one4studio.iconpack.widget.liquidclock.TechLiquidClockReceiver;
import com.one4studio.iconpack.widget.liquiddate.LiquidDateWidgetReceiver;
import com.one4studio.iconpack.widget.liquidweather.LiquidWeatherWidgetReceiver;

import collect.ArrayLists;

import java.util.List;

public abstract class WidgetCatalog {

    /**
     * Computed once at class initialization; adding or removing "relica" in this array switches
     * the active set.
     */
    public final static boolean relicaEnabled = ArrayLists.fromArray(new String[]{"aureus", "mallow", "mercury", "relica", "velura"}).contains("relica");

    /**
     * Fifteen specs, each with a sizeLabel matching its cols×rows, for example "4×2" for cols 4
     * and rows 2. None of them uses a transparent preview.
     */
    public final static List<WidgetSpec> classicWidgets = ArrayLists.fromArray(new WidgetSpec[]{
            new WidgetSpec("Clock", "2×1", ClockWidgetReceiver.class, 2, 1, PreviewKind.CLOCK, false),
            new WidgetSpec("Clock & Date", "2×2", ClockDateWidgetReceiver.class, 2, 2, PreviewKind.CLOCK_DATE, false),
            new WidgetSpec("Big Clock", "4×2", BigClockWidgetReceiver.class, 4, 2, PreviewKind.BIG_CLOCK, false),
            new WidgetSpec("Minimal Clock", "4×1", MinimalClockWidgetReceiver.class, 4, 1, PreviewKind.MINIMAL, false),
            new WidgetSpec("Date", "2×1", DateWidgetReceiver.class, 2, 1, PreviewKind.DATE, false),
            new WidgetSpec("Weather", "2×2", WeatherWidgetReceiver.class, 2, 2, PreviewKind.WEATHER, false),
            new WidgetSpec("Weather Large", "4×2", WeatherLargeWidgetReceiver.class, 4, 2, PreviewKind.WEATHER_LARGE, false),
            new WidgetSpec("Battery", "2×1", BatteryWidgetReceiver.class, 2, 1, PreviewKind.BATTERY, false),
            new WidgetSpec("Clock & Battery", "2×2", ClockBatteryWidgetReceiver.class, 2, 2, PreviewKind.CLOCK_BATTERY, false),
            new WidgetSpec("Combo", "4×2", ComboWidgetReceiver.class, 4, 2, PreviewKind.COMBO, false),
            new WidgetSpec("Bento Clock", "2×2", BentoClockWidgetReceiver.class, 2, 2, PreviewKind.STUDIO_BENTO, false),
            new WidgetSpec("Poster Date", "2×2", PosterDateWidgetReceiver.class, 2, 2, PreviewKind.STUDIO_POSTER, false),
            new WidgetSpec("Week View", "4×2", WeekViewWidgetReceiver.class, 4, 2, PreviewKind.STUDIO_WEEK, false),
            new WidgetSpec("Battery Panel", "4×2", BatteryPanelWidgetReceiver.class, 4, 2, PreviewKind.STUDIO_BATTERY, false),
            new WidgetSpec("Bold Weather", "2×2", BoldWeatherWidgetReceiver.class, 2, 2, PreviewKind.STUDIO_WEATHER, false),
    });

    /**
     * Five specs. The three clocks and the weather entry use transparent previews, while Relica
     * Date reuses the classic Date preview kind with an opaque preview.
     */
    public final static List<WidgetSpec> relicaWidgets = ArrayLists.fromArray(new WidgetSpec[]{
            new WidgetSpec("Relica Clock · Flow", "4×2", RoundedLiquidClockReceiver.class, 4, 2, PreviewKind.LIQUID_CLOCK_ROUNDED, true),
            new WidgetSpec("Relica Clock · Tech", "4×2", TechLiquidClockReceiver.class, 4, 2, PreviewKind.LIQUID_CLOCK_TECH, true),
            new WidgetSpec("Relica Clock · Deco", "4×2", DecoLiquidClockReceiver.class, 4, 2, PreviewKind.LIQUID_CLOCK_DECO, true),
            new WidgetSpec("Relica Date", "2×2", LiquidDateWidgetReceiver.class, 2, 2, PreviewKind.DATE, false),
            new WidgetSpec("Relica Weather", "4×2", LiquidWeatherWidgetReceiver.class, 4, 2, PreviewKind.LIQUID_WEATHER, true),
    });

    // The Relica set when enabled, the classic set otherwise.
    public final static List<WidgetSpec> activeWidgets = !relicaEnabled ? classicWidgets : relicaWidgets;

}
