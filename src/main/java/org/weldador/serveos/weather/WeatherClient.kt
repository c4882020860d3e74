/*
 * Turns a city name into current conditions with two HTTP calls. The geocoding call supplies the
 * first match's coordinates, and the forecast call for those coordinates returns the temperature
 * and weather code, which together become a Weather. Any exception along the way yields null.
 */
package org.weldador.serveos.weather

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

import kotlin.math.roundToInt

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * Open-Meteo client; no API key needed.
 */
object WeatherClient {

    /** Geocode the named city, then fetch current conditions in °F. Null on failure. */
    suspend fun fetch(city: String): Weather? = withContext(Dispatchers.IO) {
        try {
            val geo = JSONObject(
                get(host("geocoding", "https://geocoding-api.open-meteo.com") + "/v1/search?count=1&name=" +
                    URLEncoder.encode(city, "UTF-8"))
            )
            // An empty or missing results array means no match, so null is returned without making
            // the forecast request.
            val hit = geo.optJSONArray("results")?.optJSONObject(0) ?: return@withContext null
            val lat = hit.getDouble("latitude"); val lon = hit.getDouble("longitude")
            val forecast = JSONObject(
                get(host("forecast", "https://api.open-meteo.com") + "/v1/forecast?latitude=$lat&longitude=$lon" +
                    "&current=temperature_2m,weather_code&temperature_unit=fahrenheit")
            ).getJSONObject("current")
            // The temperature is rounded to the nearest degree, so 71.5 becomes 72. A missing
            // weather_code reads as 0, which describe maps to Clear.
            Weather(
                city = hit.optString("name", city),
                tempF = forecast.getDouble("temperature_2m").roundToInt(),
                code = forecast.optInt("weather_code"),
            )
        } catch (_: Exception) {
            null
        }
    }

    /** The "serveos.weather.<name>" setting points a host elsewhere. */
    private fun host(name: String, default: String) = System.getProperty("serveos.weather.$name") ?: default

    private fun get(u: String): String {
        val conn = URL(u).openConnection() as HttpURLConnection
        conn.connectTimeout = 8000; conn.readTimeout = 8000
        // The connection is disconnected even when reading throws, and the exception still reaches
        // the catch in fetch.
        return try {
            conn.inputStream.bufferedReader().use { it.readText() }
        } finally {
            conn.disconnect()
        }
    }

    /** WMO weather code -> short condition word. */
    fun describe(code: Int): String = when (code) {
        // Codes outside the listed groups, such as 4 or 100, fall through to an empty string.
        0 -> "Clear"
        1, 2 -> "Partly cloudy"
        3 -> "Cloudy"
        45, 48 -> "Fog"
        in 51..67 -> "Rain"
        in 71..77 -> "Snow"
        in 80..82 -> "Showers"
        85, 86 -> "Snow showers"
        in 95..99 -> "Thunderstorms"
        else -> ""
    }
}
