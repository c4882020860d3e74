/*
 * Labels the folder dialog's mode toggle "Done" while editing and "Edit" otherwise. It reads the
 * flag and never writes it.
 */
package org.weldador.serveos.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class FolderDialogEditLabel(private val editing: MutableState<Boolean>) {
    @Composable
    fun RowScope.Content() {
        Text(if (editing.value) "Done" else "Edit")
    }
}
