/*
 * Returns a new empty action array on each call, for use as a lazy initializer.
 */
package me.sysavan.base.common

import android.util.SparseArray

object ActionSparseArrayFactory : () -> SparseArray<() -> Unit> {
    override fun invoke(): SparseArray<() -> Unit> {
        return SparseArray()
    }
}
