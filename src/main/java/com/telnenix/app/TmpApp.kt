package com.telnenix.app
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
@Composable fun App(vm: Vm) { MapScreen(vm) }
@Composable fun Header(title: String, onBack: (() -> Unit)? = null, actions: @Composable RowScope.() -> Unit = {}) {}
