package org.weldador.serveos.data

/** A widget entry: its widget id and its height in dp. */
data class WidgetEntry(val id: Int, val heightDp: Int)
