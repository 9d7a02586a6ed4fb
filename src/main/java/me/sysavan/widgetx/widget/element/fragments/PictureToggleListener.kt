package me.sysavan.widgetx.widget.element.fragments

import panel.OptionPanel

//监听锁定状态
class PictureToggleListener(private val panel: OptionPanel) : OptionPanel.OnLockChangedListener {

    /**
     * Passes the toggle state straight to the panel's lock.
     */
    override fun onLockChanged(isOpen: Boolean) {
        panel.setLocked(isOpen)
    }

}
