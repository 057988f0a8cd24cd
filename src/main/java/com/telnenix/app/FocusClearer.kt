/*
 * When the effect is disposed, it clears the session's focus id.
 */
package com.telnenix.app

import androidx.compose.runtime.DisposableEffectResult

class FocusClearer(private val session: MapSession) : DisposableEffectResult {
    override fun dispose() {
        session.focusId = null
    }
}
