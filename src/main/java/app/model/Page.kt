package app.model

data class Page<out T>(
    val data: List<T>,
    val pageNum: Int,
    val total: Int,
    val itemCountInPage: Int
) {

    /**
     * pageNum is 1-based; a page with itemCountInPage 0 counts as last. For example, total 25 with 10 per
     * page gives 24/10+1 = 3.
     */
    val isLast get() = itemCountInPage == 0 || (total-1) / itemCountInPage + 1 == pageNum

    companion object {

        fun <T> emptyPage() = Page(emptyList<T>(), 0, 0, 0)

    }

}
