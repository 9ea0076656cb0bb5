/*
 * Fetches the current weather. On the IO dispatcher, fetchWeather takes the newest last known
 * location, queries the forecast endpoint stored in the default preferences, and turns the JSON
 * "current" object into WeatherData. The description comes from describe, so codes missing from
 * its table read "Unknown".
 */
package weather

import android.content.Context
import android.location.LocationManager
import android.preference.PreferenceManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.IOException
import java.net.URL
import java.util.Locale

object WeatherRepository {
    /** The setting that holds the forecast endpoint. */
    const val ENDPOINT_SETTING = "weather_endpoint"
    const val DEFAULT_ENDPOINT = "https://api.open-meteo.com/v1/forecast"

    /** The current weather at the last known location; throws when there is none or the request fails. */
    @Suppress("DEPRECATION", "MissingPermission")
    suspend fun fetchWeather(context: Context): WeatherData = withContext(Dispatchers.IO) {
        val locations = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Providers without a fix are dropped and the newest fix by time wins; when none is left,
        // IOException is thrown.
        val location = locations.getProviders(true).mapNotNull { locations.getLastKnownLocation(it) }
            .maxByOrNull { it.time } ?: throw IOException("No known location")
        val endpoint = PreferenceManager.getDefaultSharedPreferences(context).getString(ENDPOINT_SETTING, DEFAULT_ENDPOINT)
        // Locale.US keeps a dot as the decimal separator whatever the device locale, and %.4f
        // rounds, so latitude 52.51234 becomes 52.5123.
        val url = String.format(Locale.US, "%s?latitude=%.4f&longitude=%.4f&current=temperature_2m,weather_code,is_day",
            endpoint, location.latitude, location.longitude)
        val current = JSONObject(URL(url).readText()).getJSONObject("current")
        val code = current.getInt("weather_code")
        // A missing field throws JSONException; is_day counts as day only when it is exactly 1.
        WeatherData(code, current.getInt("is_day") == 1, current.getDouble("temperature_2m"), describe(code))
    }

    /** The WMO weather interpretation code in words. */
    fun describe(code: Int): String = when (code) {
        0 -> "Clear sky"
        1 -> "Mainly clear"
        2 -> "Partly cloudy"
        3 -> "Overcast"
        45, 48 -> "Fog"
        51, 53, 55, 56, 57 -> "Drizzle"
        61, 63, 65, 66, 67 -> "Rain"
        71, 73, 75, 77 -> "Snow"
        80, 81, 82 -> "Rain showers"
        85, 86 -> "Snow showers"
        95, 96, 99 -> "Thunderstorm"
        else -> "Unknown"
    }
}
