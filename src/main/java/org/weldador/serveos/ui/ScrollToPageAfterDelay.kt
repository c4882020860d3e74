package org.weldador.serveos.ui

import androidx.compose.foundation.pager.PagerState
import kotlinx.coroutines.delay

// waits briefly, then animates the pager to the given page
internal suspend fun scrollToPageAfterDelay(pager: PagerState, pageCount: Int) {
    // Waits 150 ms; cancelling during the wait skips the scroll entirely.
    delay(150)
    pager.animateScrollToPage(pageCount)
}
