package org.weldador.serveos

/**
 * Android package names cannot contain a colon, so keys with this prefix never collide with
 * "pkg/class" app keys.
 */
const val FOLDER_PREFIX = "folder:"
