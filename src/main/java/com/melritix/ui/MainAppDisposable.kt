/*
 * Turns lifecycle-observer cleanup into a Compose disposable result: dispose removes the observer
 * from the owner's lifecycle, and does nothing when the owner is null.
 */
package com.melritix.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class MainAppDisposable(
    private val lifecycleOwner: LifecycleOwner?,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner?.lifecycle?.removeObserver(observer)
    }
}
