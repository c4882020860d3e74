package org.weldador.serveos.ui

// Which overlay is shown over the launcher.
enum class Overlay { NONE, DRAWER, SEARCH, SETTINGS, WIDGETS, STORE, ASSISTANT }
