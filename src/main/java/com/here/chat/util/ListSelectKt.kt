/*
 * Quickselect: reorders the list in place so the k-th element (1-based) under comparator f lands
 * at index k-1, with no greater elements before it and no smaller ones after.
 */
package com.here.chat.util

import java.util.Collections

private fun <T> partition(list: MutableList<T>, s: Int, e: Int, k: Int, f: (lhs: T, rhs: T) -> Int) {
    var start = s
    var end = e
    while (start < end) {
        // The pivot is a random index from start to end-1, swapped to end; for example, start 2
        // and end 6 picks one of 2 to 5.
        Collections.swap(list, ((end - start) * Math.random()).toInt() + start, end)
        val pivot = list[end]
        var i = start - 1
        for (j in start until end) {
            if (f(list[j], pivot) <= 0) {
                i++
                Collections.swap(list, j, i)
            }
        }
        i++
        Collections.swap(list, i, end)
        // Only the side holding index k-1 is searched further.
        if (i < k - 1) {
            start = i + 1
        } else if (i > k - 1) {
            end = i - 1
        } else {
            //下标i即第k个元素所在的位置
            break
        }
    }


}

fun <T> MutableList<T>.selectKth(k: Int, f: (lhs: T, rhs: T) -> Int): MutableList<T> {
    val size = this.size

    if (k < 0) {
        throw  RuntimeException("k($k) < 0")
    }

    // k of 0 or k > size returns the list unchanged.
    if (k < 1 || size < k) {
        return this
    }

    partition(this, 0, size - 1, k, f)
    return this
}
