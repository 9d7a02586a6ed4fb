/*
 * Returns a new empty message array on each call, for use as a lazy initializer.
 */
package me.sysavan.base.common

import android.util.SparseArray

object MessageSparseArrayFactory : () -> SparseArray<String> {
    override fun invoke(): SparseArray<String> {
        return SparseArray()
    }
}
