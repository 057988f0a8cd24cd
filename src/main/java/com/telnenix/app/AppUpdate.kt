/*
 * Read-only value holding one app update's version code and name, notes, url and size.
 */
package com.telnenix.app

data class AppUpdate(val versionCode: Int, val versionName: String, val notes: String, val url: String, val size: Long)
