package me.sysavan.widgetx.ui.resource

class RefreshAction(
    private val fragment: ResourceFragment
) : (Unit) -> Unit {
    /**
     * The Unit argument is ignored; refreshing only reopens the add dialog of the page shown, the
     * add-action dialog on the events page.
     */
    override fun invoke(it: Unit) {
        refresh()
    }

    private fun refresh() {
        fragment.addResource()
    }
}
