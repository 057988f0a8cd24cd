package com.telnenix.app

/**
 * Подготовка открытия карты: подгружает рельеф, затем загружает сессию.
 */
class OpenMapSessionLoader(private val vm: Vm, private val id: String) {
    /** Возвращает MapSession. */
    suspend fun run(): MapSession {
        // 1) рельеф
        vm.fetchRelief(id)
        // 2) загрузка сессии
        return vm.loadSession(id)
    }
}
