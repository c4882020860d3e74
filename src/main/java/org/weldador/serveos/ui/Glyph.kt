/*
 * Lists twenty symbolic icon identifiers as a closed set of constants.
 */
package org.weldador.serveos.ui

enum class Glyph {
    APPS, WIDGETS, THEMES, SETTINGS, PHONE, MESSAGE, GLOBE, CAMERA, WALLET,
    CLOUD, CLOUDUP, LINK, SPARKLE, SEARCH, USER, SYNC, SERVER, DEVICES, CHEVRON, SUNCLOUD
}
