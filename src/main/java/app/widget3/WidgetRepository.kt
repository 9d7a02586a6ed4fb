/*
 * Reads and writes carousel widgets together with their linked images and actions. Each public
 * method opens its own DatabaseScope, which use closes when the block ends. Images are tied to a
 * widget through image-widget map rows that carry a position index, and actions through the
 * ActionStore map rows keyed by app widget id. saveWidget wraps saveWidgetData in one transaction,
 * which writes the images, then the widget row, then its image links, then its actions. The
 * loaders rebuild those same pieces onto the entity.
 */
package app.widget3

import app.db.DatabaseScope
import app.db.build
import app.entity.CarouselWidgetEntity
import app.entity.ImageWidgetMapEntity
import app.entity.WidgetAction
import app.entity.WidgetImage
import app.util.booleanToInt
import me.sysavan.widgetx.data.db.WidgetXDatabase

/**
 * 小部件仓储
 */
class WidgetRepository : ActionStore() {
    /**
     * 删除指定的小部件及其图片关联和动作 返回被删除的小部件
     */
    fun loadWidget(appWidgetId: Int): CarouselWidgetEntity? {
        var widget: CarouselWidgetEntity? = null
        DatabaseScope(build(WidgetXDatabase)).use {
            with(it.database) {
                runInTransaction {
                    val widgetDao = carouselWidgetDao()
                    val widgetEntity = widgetDao.getCarouselWidgetByAppWidgetId(appWidgetId)
                    // The entity is captured before deletion so it can be returned; with no widget
                    // for this id, the transaction does nothing and null is returned.
                    widget = widgetEntity ?: return@runInTransaction
                    widgetDao.deleteCarouselWidget(widgetEntity)
                    val mapDao = imageWidgetMapDao()
                    // If the widget has no id, the block ends here and its image links and actions
                    // stay in place.
                    mapDao.deleteByWidgetId(widgetEntity.id ?: return@runInTransaction)
                    clearActions(this, appWidgetId)
                }
            }
        }
        return widget
    }

    /**
     * 删除小部件及其图片关联
     */
    fun deleteWidget(widget: CarouselWidgetEntity?) {
        widget ?: return
        DatabaseScope(build(WidgetXDatabase)).use {
            with(it.database) {
                runInTransaction {
                    val widgetDao = carouselWidgetDao()
                    widgetDao.deleteCarouselWidget(widget)
                    val mapDao = imageWidgetMapDao()
                    // Image links are removed only when the widget carries an id; actions are not
                    // touched here.
                    mapDao.deleteByWidgetId(widget.id ?: return@runInTransaction)
                }
            }
        }
    }

    /**
     * 查询一个小部件
     */
    fun findWidget(appWidgetId: Int) = DatabaseScope(build(WidgetXDatabase)).use {
        it.database.carouselWidgetDao().getCarouselWidgetByAppWidgetId(appWidgetId)
    }

    /**
     * 加载小部件 包括 信息、动作、图片
     */
    fun loadWidgetDetails(appWidgetId: Int) = DatabaseScope(build(WidgetXDatabase)).use {
        val widget = it.database.carouselWidgetDao().getCarouselWidgetByAppWidgetId(appWidgetId) ?: return@use null
        val mapDao = it.database.imageWidgetMapDao()
        val imageIdList = mapDao.getImageIdsByWidgetId(widget.id ?: return@use null)
        val imageDao = it.database.imageDao()
        widget.images = imageIdList.mapNotNull { imageId -> imageDao.getImageById(imageId) }
        widget.actions = loadActions(it.database, appWidgetId)
        return@use widget
    }

    /**
     * 加载小部件 可按删除状态筛选 包括 信息、动作、图片
     */
    fun loadWidgets(deleted: Int? = null) = DatabaseScope(build(WidgetXDatabase)).use {
        var widgets = it.database.carouselWidgetDao().getAllCarouselWidgets()
        if (deleted != null) {
            // A null deleted value is compared as false.booleanToInt().
            widgets = widgets.filter { w -> deleted == (w.deleted ?: false.booleanToInt()) }
        }
        val mapDao = it.database.imageWidgetMapDao()
        val widgetIdList = widgets.mapNotNull { w -> w.id }
        val mapEntities = mapDao.getByWidgetIds(widgetIdList)
        val imageIdList = mapEntities.map { entity -> entity.imageId }
        val imageDao = it.database.imageDao()
        val images = imageDao.getImagesByIds(imageIdList)
        // Each image is grouped under the widget of the first map row naming its id, or under 0
        // when none matches, so an image linked to two widgets lands in one group only.
        val widgetIdImageListMaps = images.groupBy { image ->
            mapEntities.find { entity -> entity.imageId == image.id }?.widgetId ?: 0
        }
        widgets.forEach { w ->
            w.images = widgetIdImageListMaps[w.id]?.sortedWith(ImageOrder(imageIdList))
            // Widgets lacking an app widget id keep their images but get no actions loaded.
            w.actions = loadActions(it.database, w.appWidgetId ?: return@forEach)
        }
        return@use widgets
    }

    /**
     * 加载包含指定md5图片的小部件 包括 信息、动作、图片
     */
    fun loadWidgetsByMd5(md5: String) = DatabaseScope(build(WidgetXDatabase)).use {
        val widgetDao = it.database.carouselWidgetDao()
        val imageDao = it.database.imageDao()
        val imageList = imageDao.getImagesByMd5(md5)
        val mapDao = it.database.imageWidgetMapDao()
        // Finds every widget linking any image with this md5, then loads all images of those
        // widgets, not only the matching ones.
        val widgetIds = mapDao.getWidgetIdsByImageIds(imageList.mapNotNull { w -> w.id })
        val widgets = widgetDao.getCarouselWidgetsByIds(widgetIds)
        val mapEntities = mapDao.getByWidgetIds(widgetIds)
        val imageIdList = mapEntities.map { w -> w.imageId }
        val images = imageDao.getImagesByIds(imageIdList)
        val widgetIdImageListMaps = images.groupBy { w ->
            mapEntities.find { m -> m.imageId == w.id }?.widgetId ?: 0
        }
        widgets.forEach { w ->
            w.images = widgetIdImageListMaps[w.id]
            w.actions = loadActions(it.database, w.appWidgetId ?: return@forEach)
        }
        return@use widgets
    }

    /**
     * 在当前事务中保存小部件的信息、动作、图片
     */
    fun saveWidgetData(
        database: WidgetXDatabase,
        actions: List<Pair<Int, WidgetAction>>,
        images: List<WidgetImage>,
        widget: CarouselWidgetEntity,
        appWidgetId: Int
    ) {
        // 保存图片
        val imageIds = images.map { image -> saveImage(database, image) }
        // 保存小部件
        val widgetDao = database.carouselWidgetDao()
        // The id comes from the insert for a new widget, or from the existing id after an update.
        val widgetId = if (widget.id == null) {
            widgetDao.insertCarouselWidget(widget)
        } else {
            widgetDao.updateCarouselWidget(widget)
            widget.id ?: return
        }
        // 保存图片和小部件的关系
        val mapDao = database.imageWidgetMapDao()
        // Old links are dropped first so the new list replaces them; each image's index in images
        // becomes its imagePositionIndex.
        mapDao.deleteByWidgetId(widgetId)
        imageIds.forEachIndexed { index, imageId ->
            mapDao.insert(
                ImageWidgetMapEntity(
                    imageId = imageId,
                    widgetId = widgetId,
                    imagePositionIndex = index
                )
            )
        }
        // 保存动作
        clearActions(database, appWidgetId)
        // clearActions has just run, so these map rows replace the previous set; the first value
        // of each pair becomes the part index.
        actions.forEach { widgetAction -> saveAction(database, widgetAction.second, appWidgetId, widgetAction.first) }
    }

    /**
     * 保存小部件的信息、动作、图片
     */
    fun saveWidget(
        actions: List<Pair<Int, WidgetAction>>,
        images: List<WidgetImage>,
        widget: CarouselWidgetEntity,
        appWidgetId: Int
    ) {
        DatabaseScope(build(WidgetXDatabase)).use {
            val database = it.database
            // Inside runInTransaction, a failing DAO call aborts all writes of saveWidgetData
            // together.
            database.runInTransaction {
                saveWidgetData(database, actions, images, widget, appWidgetId)
            }
        }
    }

    class ImageOrder(private val list: List<Long?>) : Comparator<WidgetImage> {
        override fun compare(o1: WidgetImage?, o2: WidgetImage?): Int {
            // Images absent from the list get index -1 and so sort before all listed ones.
            return (list.indexOf(o1?.id)).compareTo(list.indexOf(o2?.id))
        }
    }

}
