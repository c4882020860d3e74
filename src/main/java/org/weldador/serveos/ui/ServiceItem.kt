package org.weldador.serveos.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import org.weldador.serveos.integrations.Ecosystem
import org.weldador.serveos.integrations.ServeService

// Result row for one ecosystem service, subtitled with its availability.
class ServiceItem(
    private val items: List<Any?>,
    private val ctx: Context,
    private val onClose: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val service = items[i] as ServeService
        // Availability is looked up again on every recomposition of this row.
        val availability = Ecosystem.availability(ctx, service)
        val name = service.name
        // For desc "Files" and label "Ready", the subtitle reads "Files - Ready".
        val subtitle = "${service.desc} - " + availability.label
        val content = ServiceContent(service)
        // The click handler is rebuilt only when ctx, service or onClose change.
        val onClick = remember(ctx, service, onClose) { ServiceOpen(ctx, service, onClose) }
        ResultRow(name, subtitle, content, onClick)
    }
}
