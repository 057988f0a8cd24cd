/*
 * Lists the editor modes with their titles; drawing modes also carry a terrain code and a stroke
 * width in millimetres.
 */
package com.telnenix.app

enum class Mode(val title: String, val code: Int = -1, val widthMm: Float = 0f) {
    /**
     * These keep the default code -1, so draws is false for them.
     */
    VIEW("Просмотр"), KP("КП"), START("Старт"), FINISH("Финиш"),
    ROAD("Дорога", 10, 1f),
    PATH("Тропа", 9, .6f),
    FENCE("Забор", 14, .5f),
    NOGO("Непроходимо", 13, 1.5f),
    CLEAR("Проходимо", 3, 1.5f),
    ;
    /** режим, в котором палец рисует штрих */
    val draws get() = code >= 0
}
