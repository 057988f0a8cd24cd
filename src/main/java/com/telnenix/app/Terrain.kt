/*
 * Maps terrain codes 0 to 15 to a title, an ARGB colour, an optional default pace in min/km and an
 * editable flag. The kinds list is the only source of data, and byCode indexes the same Kind
 * objects by code for direct lookup.
 */
package com.telnenix.app

/**
 * Коды покрытий, их названия, цвета отображения и темп по умолчанию.
 */
object Terrain {
    const val OUT = 0          // вне карты
    const val WATER = 1        // вода
    const val MARSH = 2        // болото
    const val OPEN = 3         // открытое (поле)
    const val FOREST = 4       // лес (белый)
    const val GREEN1 = 5       // лес, бег затруднён
    const val GREEN2 = 6       // лес, ходьба
    const val GREEN3 = 7       // лес, непролазно
    const val UNDERGROWTH = 8  // штриховка (подлесок)
    const val PATH = 9         // тропа
    const val ROAD = 10        // дорога/асфальт
    const val RAIL = 11        // железная дорога
    const val BUILDING = 12    // здание
    const val NOGO = 13        // запретная зона
    const val FENCE = 14       // забор
    const val UNKNOWN = 15     // цвет не распознан
    const val COUNT = 16

    /**
     * A null defaultMinPerKm marks terrain with no default pace; only OUT is built with editable =
     * false.
     */
    class Kind(
        val code: Int,
        val title: String,
        val color: Long,                 // ARGB
        val defaultMinPerKm: Float?,     // темп по умолчанию, мин/км (null — не задан)
        val editable: Boolean = true,
    )

    /**
     * The list order is not by code. Every code from 0 to COUNT-1 must appear here, because byCode
     * searches this list for each one. A colour of 0L has zero alpha.
     */
    val kinds = listOf(
        Kind(ROAD, "Дорога, асфальт", 0xC000AFC8, 4.5f),
        Kind(PATH, "Тропа", 0xD0E60000, 5.0f),
        Kind(OPEN, "Открытое (поле)", 0x73FFC800, 5.2f),
        Kind(FOREST, "Лес (белый)", 0L, 6.3f),
        Kind(GREEN1, "Лес, бег затруднён", 0x7396E682, 8.6f),
        Kind(GREEN2, "Лес, ходьба", 0x8028AA28, 13.5f),
        Kind(GREEN3, "Лес, непролазно", 0x99005A00, 36.0f),
        Kind(UNDERGROWTH, "Подлесок (штриховка)", 0x73C878FF, 8.6f),
        Kind(MARSH, "Болото", 0x8C5AC8FF, 11.3f),
        Kind(RAIL, "Железная дорога", 0xD9FF7800, 6.3f),
        Kind(UNKNOWN, "Не распознано", 0L, 7.2f),
        Kind(FENCE, "Забор", 0xFF000000, null),
        Kind(WATER, "Вода", 0x8C1E5AFF, null),
        Kind(BUILDING, "Здание", 0xD923232D, null),
        Kind(NOGO, "Запретная зона", 0x66DC0000, null),
        Kind(OUT, "Вне карты", 0x80000000, null, false),
    )
    /**
     * Index equals code. For example, byCode[Terrain.PATH] is byCode[9], the "Тропа" kind. first
     * throws NoSuchElementException if some code has no Kind, and on duplicate codes the earliest
     * entry in kinds wins.
     */
    val byCode: Array<Kind> = Array(COUNT) { c -> kinds.first { it.code == c } }
}
