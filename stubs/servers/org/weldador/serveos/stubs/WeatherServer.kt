// Stand-in for Open-Meteo's geocoding (/v1/search) and forecast (/v1/forecast) services, which
// can't be reached here: answers in their JSON shape from a small data set of its own places.
package org.weldador.serveos.stubs

import com.sun.net.httpserver.HttpExchange
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

class WeatherServer : LocalServer() {
    init {
        route("/v1/search", ::search)
        route("/v1/forecast", ::forecast)
    }

    private class Place(val name: String, val admin1: String, val country: String, val lat: Double, val lon: Double, val tempC: Double, val code: Int)

    companion object {
        // Largest population first, as the real service orders its results.
        private val places = listOf(
            Place("Tokyo", "Tokyo", "Japan", 35.6895, 139.69171, 11.4, 1),
            Place("London", "England", "United Kingdom", 51.50853, -0.12574, 7.2, 61),
            Place("Dublin", "Leinster", "Ireland", 53.33306, -6.24889, 6.8, 80),
            Place("Denver", "Colorado", "United States", 39.73915, -104.9847, 9.0, 0),
            Place("Aurora", "Colorado", "United States", 39.72943, -104.83192, 8.5, 2),
            Place("Belfast", "Northern Ireland", "United Kingdom", 54.59682, -5.92541, 6.0, 3),
            Place("Aurora", "Illinois", "United States", 41.76058, -88.32007, 3.1, 71),
            Place("York", "England", "United Kingdom", 53.95763, -1.08271, 5.5, 45),
        )

        /**
         * One character finds nothing, two match a whole name, more match the start of a name; a
         * part after a comma must start the region or the country.
         */
        private fun search(ex: HttpExchange) {
            val q = ex.query()
            val name = q["name"].orEmpty().substringBefore(",").trim().lowercase()
            val region = q["name"].orEmpty().substringAfter(",", "").trim().lowercase()
            val hits = places.filter {
                val n = it.name.lowercase()
                (name.length > 2 && n.startsWith(name) || name.length == 2 && n == name) &&
                    (region.isEmpty() || it.admin1.lowercase().startsWith(region) || it.country.lowercase().startsWith(region))
            }.take(q["count"]?.toIntOrNull() ?: 10)
            val body = JSONObject().put("generationtime_ms", 0.1)
            if (hits.isNotEmpty()) body.put("results", JSONArray(hits.map {
                JSONObject().put("name", it.name).put("latitude", it.lat).put("longitude", it.lon)
                    .put("admin1", it.admin1).put("country", it.country)
            }))
            ex.reply(200, body.toString())
        }

        /** Current conditions of the nearest place, in °C or, when asked, °F. */
        private fun forecast(ex: HttpExchange) {
            val q = ex.query()
            val lat = q["latitude"]?.toDoubleOrNull()
            val lon = q["longitude"]?.toDoubleOrNull()
            if (lat == null || lon == null || lat !in -90.0..90.0) {
                return ex.reply(400, JSONObject().put("error", true).put("reason", "Latitude must be in range of -90 to 90°").toString())
            }
            val p = places.minBy { (it.lat - lat) * (it.lat - lat) + (it.lon - lon) * (it.lon - lon) }
            val temp = if (q["temperature_unit"] == "fahrenheit") p.tempC * 9 / 5 + 32 else p.tempC
            val current = JSONObject().put("temperature_2m", (temp * 10).roundToInt() / 10.0).put("weather_code", p.code)
            ex.reply(200, JSONObject().put("latitude", p.lat).put("longitude", p.lon).put("current", current).toString())
        }
    }
}
