package org.weldador.serveos

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class StartTest : AppTestBase() {
    @Test fun startsToItsHome() {
        install("com.example.notes", "Notes")
        val act = launch(plain.copy(pages = listOf(listOf("com.example.notes/com.example.notes.Main"))))
        rule.onNodeWithText("Notes").performClick()
        idle()
        println("STARTED " + shadowOf(app).nextStartedActivity + " / " + shadowOf(act).nextStartedActivity)
    }
}
