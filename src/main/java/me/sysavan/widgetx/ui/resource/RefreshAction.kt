package me.sysavan.widgetx.ui.resource

class RefreshAction(
    private val fragment: ResourceFragment
) : (Unit) -> Unit {
    /**
     * The Unit argument is ignored; refreshing only reopens the add-action dialog.
     */
    override fun invoke(it: Unit) {
        refresh()
    }

    private fun refresh() {
        fragment.actionExplorerFragment.showAddActionDialog()
    }
}
