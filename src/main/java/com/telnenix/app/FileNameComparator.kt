/*
 * Orders files by bare name using case-sensitive string comparison, ignoring directories.
 */
package com.telnenix.app

import java.io.File

internal object FileNameComparator : Comparator<File> {
    override fun compare(a: File, b: File) = compareValues(a.name, b.name)
}
