/*
 * Holds one city's current reading, with text derived from the weather code.
 */
package org.weldador.serveos.weather

data class Weather(val city: String, val tempF: Int, val code: Int) {
    val text: String get() = WeatherClient.describe(code)
}
