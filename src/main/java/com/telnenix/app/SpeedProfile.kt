package com.telnenix.app

/** A named speed preset holding one [Speeds] table. */
data class SpeedProfile(val id: Long, val name: String, val speeds: Speeds)
