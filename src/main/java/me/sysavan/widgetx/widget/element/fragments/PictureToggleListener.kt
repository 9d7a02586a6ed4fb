/*
 * Copies each reported isOpen value straight into the given panel's locked flag.
 */
package me.sysavan.widgetx.widget.element.fragments

import app.progresspanel.ProgressPanel as OptionPanel

//监听锁定状态
class PictureToggleListener(private val panel: OptionPanel) : OptionPanel.LockListener {

    override fun onLockChanged(isOpen: Boolean) {
        panel.locked = isOpen
    }

}
