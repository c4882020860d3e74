/*
 * Builds the search-list row for one ecosystem service. invoke takes the service at index i and
 * asks Ecosystem for its availability. The subtitle joins desc and the availability label, so desc
 * "X" with label "Y" gives "X - Y". ServiceContent supplies the badge. ServiceOpen supplies the
 * click handler, which always calls onClose after trying to open the service.
 */
package org.weldador.serveos.ui

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import org.weldador.serveos.ServeActivity
import org.weldador.serveos.integrations.Ecosystem
import org.weldador.serveos.integrations.ServeService

// Result row for one ecosystem service, subtitled with its availability.
class ServiceItem(
    private val items: List<ServeService>,
    private val ctx: Context,
    private val onClose: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val service = items[i]
        // Not remembered, so availability is looked up again on every recomposition.
        val availability = Ecosystem.availability(ctx, service)
        val name = service.name
        val subtitle = "${service.desc} - " + availability.label
        val content = ServiceContent(service)
        val onClick = remember(ctx, service, onClose) { ServiceOpen(ctx, service, onClose) }
        ResultRow(name, subtitle, content, onClick)
    }
}

/** A service's glyph badge in its colour. */
internal fun ServiceContent(service: ServeService): @Composable () -> Unit = { Glyph(service.glyph, Color(service.color)) }

/** Opens the service through ServeActivity, then closes the search. */
internal class ServiceOpen(
    private val ctx: Context,
    private val service: ServeService,
    private val onClose: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // pkg takes priority over url. Start failures are swallowed by runCatching, and if both
        // pkg and url are null, nothing opens.
        if (service.pkg != null) runCatching { ctx.startActivity(Intent(ctx, ServeActivity::class.java).putExtra(ServeActivity.EXTRA_SVC, service.id)) }
        else service.url?.let { runCatching { Ecosystem.openUrl(ctx, it) } }
        // Runs whether or not opening succeeded.
        onClose()
    }
}
