package org.weldador.serveos.startup

/**
 * A single particle.
 *
 * @param x horizontal position
 * @param y vertical position
 * @param speed speed multiplier
 * @param r particle radius
 * @param phase offsets the particle's loop so they don't
 *              all travel in lockstep
 */
internal class Particle(
    val x: Float,
    val y: Float,
    val speed: Float,
    val r: Float,
    val phase: Float,
)
