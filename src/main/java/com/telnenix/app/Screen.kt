package com.telnenix.app

// The screens the app can navigate between.
sealed class Screen {
    data object Jobs : Screen()
    data object New : Screen()
    data object Settings : Screen()
    /**
     * Map is the only screen that carries an argument, its id.
     */
    data class Map(val id: String) : Screen()
}
