/*
 * Clears the session's focusId when the Compose effect is disposed.
 */
package com.telnenix.app

import androidx.compose.runtime.DisposableEffectResult

private class SessionFocusReset(private val sess: MapSession) : DisposableEffectResult {
    override fun dispose() { sess.focusId = null }
}
