/*
 * Orders DataEntity values newest first by comparing o2's time against o1's, which reverses
 * ascending order.
 */
package com.example.mivanor.net

import kotlin.comparisons.compareValues

object DataEntityTimeDescending : Comparator<DataEntity> {
    override fun compare(o1: DataEntity, o2: DataEntity): Int {
        return compareValues(o2.time, o1.time)
    }
}
