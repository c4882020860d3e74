/*
 * The launch state of a service, each with its label: Open or Get.
 */
package org.weldador.serveos.integrations

enum class Availability(
    val label: String,
) {
    NATIVE("Open"),
    STORE("Get"),
}
