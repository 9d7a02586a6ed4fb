/*
 * Drops the position and the Unit model, so subclasses only fill the binding of the empty-state
 * row.
 */
package me.sysavan.base.adapter

import androidx.viewbinding.ViewBinding

/**
 * Binder of the single row RecyclerAdapter shows when it has no models. The row's model is Unit.
 */
abstract class EmptyBinder<B : ViewBinding> : BaseBindingAdapter<Unit, B>() {

    override fun getItemClass(): Class<Unit> = Unit::class.java

    abstract fun bind(binding: B)

    override fun bind(binding: B, position: Int, data: Unit) {
        bind(binding)
    }
}
