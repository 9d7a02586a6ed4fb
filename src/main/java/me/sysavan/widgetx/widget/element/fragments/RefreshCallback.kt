/*
 * Ignores the style it receives and asks the fragment's listener to refresh the fragment's current
 * element.
 */
package me.sysavan.widgetx.widget.element.fragments

import app.entity.TextElement as TextStyle

class RefreshCallback(private val fragment: TextElementOptionFragment) : (TextStyle) -> Unit {
    override fun invoke(it: TextStyle) {
        fragment.listener.onRefresh(fragment.element)//触发一次更新
    }

}
