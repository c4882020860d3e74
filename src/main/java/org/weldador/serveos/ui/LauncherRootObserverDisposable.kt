/*
 * Removes the observer from its owner's lifecycle when the Compose effect returning it is
 * disposed, so it cannot outlive composition.
 */
package org.weldador.serveos.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class LauncherRootObserverDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() = owner.lifecycle.removeObserver(observer)
}
