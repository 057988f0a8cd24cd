/*
 * Invoking it stores this leg in the shared edit state for editing.
 */
package com.telnenix.app

import androidx.compose.runtime.MutableState

class EditLegAction(private val leg: Leg, private val editLeg: MutableState<Leg?>) : () -> Unit {
    override fun invoke() {
        editLeg.value = leg
    }
}
