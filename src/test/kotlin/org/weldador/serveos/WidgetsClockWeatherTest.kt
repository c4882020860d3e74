package org.weldador.serveos

import android.app.Activity
import android.appwidget.AppWidgetHost
import android.appwidget.AppWidgetHostView
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.pm.ActivityInfo
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.FontWeight
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAppWidgetHost
import org.weldador.serveos.data.WidgetEntry
import org.weldador.serveos.stubs.StubServers
import org.weldador.serveos.weather.WeatherClient

/** Robolectric's widget host hands out one id over and over; Android's gives each widget its own. */
@Implements(AppWidgetHost::class)
class CountingWidgetHost : ShadowAppWidgetHost() {
    /**
     * The counter is raised before it is returned, so the first id is 31 and each later one is one
     * higher.
     */
    private var last = 30
    @Implementation override fun allocateAppWidgetId() = ++last
}

/** Home widgets, the clock and the weather. */
@Config(shadows = [CountingWidgetHost::class])
class WidgetsClockWeatherTest : AppTestBase() {
    /**
     * A getter, so the shadow is looked up from the current app on each use.
     */
    private val widgets get() = shadowOf(AppWidgetManager.getInstance(app))

    /**
     * The provider's package matches the installed app, which lets the picker list the app label
     * "Clock" above the widget label "World clock".
     */
    private fun provideWidget() {
        install("com.example.clock", "Clock")
        widgets.addInstalledProvider(AppWidgetProviderInfo().apply {
            provider = ComponentName("com.example.clock", "com.example.clock.WorldClock")
            providerInfo = ActivityInfo().apply {
                packageName = "com.example.clock"; name = "com.example.clock.WorldClock"; nonLocalizedLabel = "World clock"
            }
        })
    }

    /**
     * Depth-first in child order, so the list follows layout order; it does not descend into a
     * host view's own children.
     */
    private fun hostViews(v: View): List<AppWidgetHostView> = when (v) {
        is AppWidgetHostView -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { hostViews(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** The widgets the home shows, by id and height in dp. */
    private fun MainActivity.shownWidgets(): List<WidgetEntry> {
        rule.waitForIdle()
        // Height is pixels over density, rounded: 320 px at density 2.0 gives 160 dp.
        return hostViews(window.decorView).map { WidgetEntry(it.appWidgetId, Math.round(it.height / resources.displayMetrics.density)) }
    }

    @Test fun aWidgetIsAddedFromThePickerGrownShrunkAndRemoved() {
        provideWidget()
        // With binding allowed, a pick binds at once; the next test leaves this off to reach the
        // system prompt.
        widgets.setAllowedToBindAppWidgets(true)
        val act = launch()
        act.openSettings()
        rule.waitForIdle()
        scrollTo("Add a widget").performClick()
        rule.onNodeWithText("Clock").assertExists()
        rule.onNodeWithText("World clock").performClick()
        val id = awaitStored { it.widgets.size == 1 }.widgets.single().id
        // A new widget starts at 160 dp.
        assertEquals(listOf(WidgetEntry(id, 160)), act.shownWidgets())
        act.openSettings()
        rule.waitForIdle()
        scrollTo("Taller").performClick()
        // Each Taller or Shorter moves the height by 40 dp: 160 to 200, then two Shorter steps to
        // 120.
        awaitStored { it.widgets == listOf(WidgetEntry(id, 200)) }
        assertEquals(listOf(WidgetEntry(id, 200)), act.shownWidgets())
        rule.onNodeWithText("Shorter").performClick()
        rule.onNodeWithText("Shorter").performClick()
        awaitStored { it.widgets == listOf(WidgetEntry(id, 120)) }
        scrollTo("Add a widget").performClick()
        rule.onNodeWithText("World clock").performClick()
        // A second widget is appended after the first, and the home shows both in that order.
        val second = awaitStored { it.widgets.size == 2 }.widgets[1]
        assertEquals(listOf(WidgetEntry(id, 120), second), act.shownWidgets())
        act.openSettings()
        rule.waitForIdle()
        scrollTo("Remove").performClick() // the first widget's
        assertEquals(listOf(second), awaitStored { it.widgets.size == 1 }.widgets)
        assertEquals(listOf(second), act.shownWidgets())
        scrollTo("Remove").performClick()
        awaitStored { it.widgets.isEmpty() }
        assertEquals(emptyList<WidgetEntry>(), act.shownWidgets())
    }

    /**
     * Without bind permission, picking a widget starts ACTION_APPWIDGET_BIND for a result; a
     * cancel must leave nothing stored, and an OK must store exactly one widget.
     */
    @Test fun bindingAsksTheUserWhereAndroidWantsIt() {
        provideWidget()
        val act = launch()
        // Opens the picker directly, without going through settings.
        act.overlay.value = org.weldador.serveos.ui.Overlay.WIDGETS
        rule.waitForIdle()
        rule.onNodeWithText("World clock").performClick()
        val ask = shadowOf(act).nextStartedActivityForResult
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_BIND, ask.intent.action)
        shadowOf(act).receiveResult(ask.intent, Activity.RESULT_CANCELED, null)
        rule.waitForIdle()
        assertEquals(emptyList<WidgetEntry>(), act.vm.settled().widgets)
        act.addWidget(AppWidgetManager.getInstance(app).installedProviders.single())
        shadowOf(act).receiveResult(shadowOf(act).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        assertEquals(1, awaitStored { it.widgets.isNotEmpty() }.widgets.size)
    }

    /** The font weight of the clock, the one text that matches [time]. */
    private fun clockWeight(time: Regex): FontWeight? {
        // fetchSemanticsNode fails unless exactly one node has a text entry that wholly matches
        // the pattern.
        val node = rule.onNode(SemanticsMatcher("time $time") { n ->
            n.config.getOrNull(SemanticsProperties.Text)?.any { time.matches(it.text) } == true
        }).fetchSemanticsNode()
        val results = mutableListOf<TextLayoutResult>()
        // The action fills the list with the text's layout, whose input style carries the weight.
        node.config[SemanticsActions.GetTextLayoutResult].action!!(results)
        return results.single().layoutInput.style.fontWeight
    }

    @Test fun theClockFollowsItsSettings() {
        val date = LocalDateTime.now().format(DateTimeFormatter.ofPattern("EEEE, MMMM d"))
        launch(plain)
        // The 12-hour pattern takes 9:05 or 12:30 with no leading zero; the 24-hour one needs two
        // hour digits, as in 09:05.
        assertEquals(FontWeight.Thin, clockWeight(Regex("(1[0-2]|[1-9]):[0-5]\\d")))
        rule.onNodeWithText(date).assertExists()
        launch(plain.copy(clockStyle = "bold", use24h = true))
        assertEquals(FontWeight.Black, clockWeight(Regex("([01]\\d|2[0-3]):[0-5]\\d")))
        launch(plain.copy(clockStyle = "minimal", showSeconds = true, greetingName = "Ana"))
        assertEquals(FontWeight.Light, clockWeight(Regex("(1[0-2]|[1-9]):[0-5]\\d:[0-5]\\d")))
        // The minimal style drops the date line and shows the greeting with the name.
        rule.onNodeWithText(date).assertDoesNotExist()
        rule.onNodeWithText("Ana", substring = true).assertExists()
    }

    @Test fun theWeatherOfTheCityOrOfAuroraShowsAndAnUnknownCityShowsNone() {
        launch(plain.copy(weatherCity = "London"))
        waitForText("45° Rain · London")
        launch(plain.copy(weatherCity = "tokyo"))
        // A lower-case name still matches, and the place name comes back as the server spells it;
        // 11.4 °C gives 53°.
        waitForText("53° Partly cloudy · Tokyo")
        launch(plain.copy(weatherCity = ""))
        waitForText("47° Partly cloudy · Aurora")
        launch(plain.copy(weatherCity = "Atlantis"))
        rule.onNodeWithText("°", substring = true).assertDoesNotExist()
        launch(plain.copy(weatherCity = "London", weatherEnabled = false))
        rule.onNodeWithText("°", substring = true).assertDoesNotExist()
    }

    @Test fun describeCoversEachCodeRange() {
        val words = mapOf(
            0 to "Clear", 1 to "Partly cloudy", 2 to "Partly cloudy", 3 to "Cloudy", 45 to "Fog", 48 to "Fog",
            51 to "Rain", 67 to "Rain", 71 to "Snow", 77 to "Snow", 80 to "Showers", 82 to "Showers",
            85 to "Snow showers", 86 to "Snow showers", 95 to "Thunderstorms", 99 to "Thunderstorms",
            4 to "", 50 to "", 68 to "", 78 to "", 83 to "", 100 to "", -1 to "",
        )
        // Each range is checked at both ends, and each code just outside a range, such as 4 or
        // 100, must give an empty word.
        words.forEach { (code, word) -> assertEquals("code $code", word, WeatherClient.describe(code)) }
    }

    @Test fun fetchGivesNullForNoMatchAndForAServerError() = runBlocking {
        assertEquals(53, WeatherClient.fetch("Tokyo")?.tempF)
        assertNull(WeatherClient.fetch("Atlantis"))
        assertNull(WeatherClient.fetch("A"))
        val forecast = "serveos.weather.forecast"
        try {
            System.setProperty(forecast, StubServers.weather.base + "/missing")
            assertNull(WeatherClient.fetch("Tokyo"))
        } finally {
            System.setProperty(forecast, StubServers.weather.base)
        }
    }
}
