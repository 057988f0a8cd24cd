/*
 * Entry activity that gets an activity-scoped Vm and passes it to the App composable inside a
 * Material theme.
 */
package com.telnenix.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier

class MainActivity : ComponentActivity() {
    /**
     * viewModels returns the same Vm across configuration changes such as rotation.
     */
    private val vm: Vm by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            MaterialTheme {
                // Keeps content clear of system bars and cutouts, which edge-to-edge drawing would
                // otherwise overlap.
                Surface(modifier = Modifier.fillMaxSize().safeDrawingPadding()) {
                    App(vm)
                }
            }
        }
    }
}
