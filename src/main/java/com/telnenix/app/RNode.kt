package com.telnenix.app

/** Узел: название, точка, очки и номер КП (может отсутствовать). */
class RNode(val name: String, val pt: Pt, val score: Int, val controlId: Int?)
