/*
 * Stores and reads desktop widgets built from typed elements (text, picture, progress, shape,
 * background), using one DAO per element type. Entry points without a database argument build a
 * fresh database from WidgetXDatabase.builder, wrap it in a DatabaseScope and close it through
 * use. Multi-step writes run in runInTransaction and pass results out through small holder
 * objects. Saving writes the widget row first so its id can be stamped on every element. Reads
 * fetch elements by widget id and fill picture and background images from imageId. Text elements
 * linked to an origin can be overwritten from the origin cache, which is then flagged as used.
 */
package app.widget3

import app.db.DatabaseScope
import app.entity.Element2
import app.entity.ElementBackground
import app.entity.ElementWidgetEntity
import app.entity.PictureElement
import app.entity.ProgressElement
import app.entity.ShapeElement
import app.entity.TextElement
import app.entity.WidgetAction
import app.util.booleanToInt
import app.util.serializeAction
import me.sysavan.widgetx.data.db.WidgetXDatabase

/**
 * The element save methods stay public instance members because saveWidgetElements sits in the
 * companion, which has no receiver, and reaches them through its repository argument.
 */
class WidgetRepository2 : ActionStore() {
    /**
     * 保存组件
     * 在一个事务中保存组件实体及其包含的所有元素
     *
     * @param action 组件挂载的动作信息
     * @param elements 组件包含的元素列表,包括文本、图片、进度、形状和背景
     * @param elementWidgetEntity 组件本体实体
     * @return 保存后组件在数据库中的 id,未能取得时为 -1
     */
    fun saveWidgetWithElements(
        action: WidgetAction?,
        elements: List<Element2>,
        elementWidgetEntity: ElementWidgetEntity
    ): Long {
        // Starts at -1, so a caller sees -1 if saveWidgetElements leaves without writing an id.
        // Otherwise it holds either the id returned by the insert or the existing id of an updated
        // widget.
        val appWidgetId = LongHolder().apply { value = -1L }
        // use closes the scope once the transaction block ends; the block's own result is
        // discarded.
        DatabaseScope(WidgetXDatabase.builder.build()).use { context ->
            context.database.runInTransaction {
                saveWidgetElements(
                    database = context.database,
                    elementWidgetEntity = elementWidgetEntity,
                    action = action,
                    widgetId = appWidgetId,
                    elements = elements,
                    repository = this
                )
            }
        }
        // Read after the scope has closed; the holder is the only path by which the id written
        // inside the transaction block reaches the caller.
        return appWidgetId.value
    }


    companion object {
        // Mutable holders for results written inside transaction blocks
        private class EntityHolder<T>(var value: T? = null)

        /**
         * Defaults to -1, the same sentinel that saveWidgetWithElements also sets explicitly.
         */
        private class LongHolder(var value: Long = -1L)

        /**
         * Works on the caller's database and inside the caller's transaction. The widget row is
         * written before any element, so widgetId.value is a real id when it is stamped onto each
         * element. Elements are then saved by type, and the action is saved last.
         */
        private fun saveWidgetElements(
            database: WidgetXDatabase,
            elementWidgetEntity: ElementWidgetEntity,
            action: WidgetAction?,
            widgetId: LongHolder,
            elements: List<Element2>,
            repository: WidgetRepository2
        ) {
            val widgetDao = database.elementWidgetDao
            /**
             * The widget stores the serialized form of action?.clearCopy(), while saveAction at
             * the end receives the original action object.
             */
            elementWidgetEntity.action = action?.clearCopy().serializeAction()
            /**
             * A null id marks a new widget. The id returned by the insert goes both into the
             * holder and back onto the entity, so a later save of the same entity takes the update
             * branch.
             */
            if (elementWidgetEntity.id == null) {
                widgetId.value = widgetDao.insertElementWidget(elementWidgetEntity)
                elementWidgetEntity.id = widgetId.value
            } else {
                widgetDao.updateElementWidget(elementWidgetEntity)
                // After the null check the id is normally present. If it reads null here, the
                // method returns before saving any element or the action, and the holder stays at
                // -1.
                widgetId.value = elementWidgetEntity.id ?: return
            }
            /**
             * Each branch sets widgetId before the save call because element rows are tied to
             * their widget by it. An Element2 of any other subtype matches no branch and is
             * skipped without notice.
             */
            elements.forEach { element ->
                when (element) {
                    is TextElement -> {
                        element.widgetId = widgetId.value
                        repository.saveText(database, element)
                    }
                    is PictureElement -> {
                        element.widgetId = widgetId.value
                        repository.savePicture(database, element)
                    }
                    is ProgressElement -> {
                        element.widgetId = widgetId.value
                        repository.saveProgress(database, element)
                    }
                    is ShapeElement -> {
                        element.widgetId = widgetId.value
                        repository.saveShape(database, element)
                    }
                    is ElementBackground -> {
                        element.widgetId = widgetId.value
                        repository.saveBackground(database, element)
                    }
                }
            }
            /**
             * Runs even when elements is empty, and receives action exactly as passed, including
             * null.
             */
            repository.saveAction(database, action)
        }

        /**
         * Although it reads the elements, this method removes the widget found by appWidgetId
         * together with every element row under its id. It hands the deleted entity back through
         * the holder, and the lists read here are not attached to that entity.
         */
        private fun loadWidgetState(
            database: WidgetXDatabase,
            widget: EntityHolder<ElementWidgetEntity>,
            appWidgetId: Int
        ) {
            val widgetDao = database.elementWidgetDao
            val widgetEntity = widgetDao.getElementWidgetByAppWidgetId(appWidgetId)
            // Here the widget row is deleted before its elements, which is the reverse of the
            // order in deleteWidgetData.
            widgetEntity?.let { widgetDao.deleteElementWidget(it) }
            widget.value = widgetEntity
            // If no widget matches appWidgetId, the fallback -1 is used, and the element queries
            // and deletes below still run with that id.
            val widgetId = widget.value?.id ?: -1L

            val textDao = database.textElementDao
            val textList = textDao.getTextElementsByWidgetId(widgetId)
            val pictureDao = database.pictureElementDao
            val pictureList = pictureDao.getByWidgetId(widgetId)
            val imageDao = database.imageDao
            pictureList.forEach { picture ->
                picture.imageId?.let { picture.image = imageDao.getImageById(it) }
            }
            val progressDao = database.progressElementDao
            val progressList = progressDao.getByWidgetId(widgetId)
            val shapeDao = database.shapeElementDao
            val shapeList = shapeDao.getShapeElementsByWidgetId(widgetId)
            val backgroundDao = database.elementBackgroundDao
            val backgroundList = backgroundDao.getBackgroundsByWidgetId(widgetId)
            backgroundList.forEach { background ->
                background.imageId?.let { background.image = imageDao.getImageById(it) }
            }
            // Deletes start only after all five lists have been read, each using the list just
            // fetched. An empty list is passed straight to its DAO.
            textDao.deleteTextElementList(textList)
            pictureDao.delete(pictureList)
            progressDao.delete(progressList)
            shapeDao.deleteShapeElements(shapeList)
            backgroundDao.deleteBackgrounds(backgroundList)
        }

        /**
         * Deletes text, picture, progress, shape and background rows, then the widget row last.
         */
        private fun deleteWidgetData(
            database: WidgetXDatabase,
            widgetId: Long,
            entity: ElementWidgetEntity
        ) {
            val textDao = database.textElementDao
            val textList = textDao.getTextElementsByWidgetId(widgetId)
            val pictureDao = database.pictureElementDao
            val pictureList = pictureDao.getByWidgetId(widgetId)
            val progressDao = database.progressElementDao
            val progressList = progressDao.getByWidgetId(widgetId)
            val shapeDao = database.shapeElementDao
            val shapeList = shapeDao.getShapeElementsByWidgetId(widgetId)
            textDao.deleteTextElementList(textList)
            pictureDao.delete(pictureList)
            progressDao.delete(progressList)
            shapeDao.deleteShapeElements(shapeList)
            database.elementBackgroundDao.run { deleteBackgrounds(getBackgroundsByWidgetId(widgetId)) }
            // The widget row delete uses the passed entity, not widgetId, so removeWidget's -1
            // fallback for a null id affects only the element lookups above.
            database.elementWidgetDao.deleteElementWidget(entity)
        }

        /**
         * Soft delete: the row stays, and only its deleted flag is set to booleanToInt(true), so
         * listWidgets with a deleted filter can still return it. A missing widget leaves the
         * holder null and writes nothing.
         */
        private fun markWidgetDeleted(
            database: WidgetXDatabase,
            widget: EntityHolder<ElementWidgetEntity>,
            appWidgetId: Int
        ) {
            val widgetDao = database.elementWidgetDao
            val widgetEntity = widgetDao.getElementWidgetByAppWidgetId(appWidgetId)
            widgetEntity?.let {
                it.deleted = booleanToInt(true)
                widgetDao.updateElementWidget(it)
            }
            widget.value = widgetEntity
        }

        /**
         * Despite the name, every step deletes. Elements are split by runtime type, and each
         * non-empty group goes to its DAO's delete in the order text, picture, progress, shape,
         * background.
         */
        private fun saveElementsBatch(database: WidgetXDatabase, elements: List<Element2>) {
            val textDao = database.textElementDao
            // takeIf skips the DAO call when the input holds no element of this type. For example,
            // a list of two ShapeElements triggers only deleteShapeElements.
            elements.filterIsInstance<TextElement>().takeIf { it.isNotEmpty() }?.let {
                textDao.deleteTextElementList(it)
            }
            val pictureDao = database.pictureElementDao
            elements.filterIsInstance<PictureElement>().takeIf { it.isNotEmpty() }?.let {
                pictureDao.delete(it)
            }
            val progressDao = database.progressElementDao
            elements.filterIsInstance<ProgressElement>().takeIf { it.isNotEmpty() }?.let {
                progressDao.delete(it)
            }
            val shapeDao = database.shapeElementDao
            elements.filterIsInstance<ShapeElement>().takeIf { it.isNotEmpty() }?.let {
                shapeDao.deleteShapeElements(it)
            }
            val backgroundDao = database.elementBackgroundDao
            elements.filterIsInstance<ElementBackground>().takeIf { it.isNotEmpty() }?.let {
                backgroundDao.deleteBackgrounds(it)
            }
        }
    }

    /**
     * Fills the entity's element lists from the database passed in, without opening a scope or a
     * transaction. It can also write, because stale text elements are refreshed from the origin
     * cache before they are attached.
     */
    fun loadElements(database: WidgetXDatabase, entity: ElementWidgetEntity) {
        // An entity that has never been saved (null id) is left untouched.
        val widgetId = entity.id ?: return
        val textDao = database.textElementDao
        val textElements = textDao.getTextElementsByWidgetId(widgetId)
        val textOriginCacheDao = database.textOriginCacheDao
        textElements.forEach { textElement ->
            val originId = textElement.originId
            val currentTime = System.currentTimeMillis()
            // 如果修改时间距今超过 1 小时或者不存在
            val timeDiff = currentTime - (textElement.modifyTime ?: 0L)
            // A null modifyTime counts as 0, so the gap equals the whole current epoch time and
            // far exceeds the limit. Example: a text edited 90 minutes ago gives 5,400,000 ms >
            // 3,600,000 and is refreshed; one edited exactly an hour ago is not, because the test
            // is strict. Elements without an originId are never refreshed.
            if (timeDiff > 60 * 60 * 1000 && originId != null) {
                // Only the first entry of the page requested with 0 and 10 is used. If there is no
                // cache entry, this element is skipped and the loop moves on to the next one.
                val cache =
                    textOriginCacheDao.getTextOriginCachesPage(originId, 0, 10).firstOrNull()
                        ?: return@forEach
                textElement.author = cache.author
                textElement.text = cache.content
                textElement.modifyTime = System.currentTimeMillis()
                textDao.updateTextElement(textElement)
                // Each refresh makes two writes: first the text element with the cached author and
                // content, then the cache entry flagged as used with a new modifyTime.
                cache.used = booleanToInt(true)
                cache.modifyTime = System.currentTimeMillis()
                textOriginCacheDao.updateTextOriginCache(cache)
            }
        }
        val imageDao = database.imageDao
        val pictureDao = database.pictureElementDao
        val pictureElements = pictureDao.getByWidgetId(widgetId)
        pictureElements.forEach { picture ->
            picture.imageId?.let { picture.image = imageDao.getImageById(it) }
        }
        val progressElements = database.progressElementDao.getByWidgetId(widgetId)
        val shapeElements = database.shapeElementDao.getShapeElementsByWidgetId(widgetId)
        val backgrounds = database.elementBackgroundDao.getBackgroundsByWidgetId(widgetId)
        backgrounds.forEach { background ->
            background.imageId?.let { background.image = imageDao.getImageById(it) }
        }

        // addAll appends and nothing clears the lists here, so calling this twice on the same
        // entity leaves every element in it twice.
        entity.textElements.addAll(textElements)
        entity.pictureElements.addAll(pictureElements)
        entity.progressElements.addAll(progressElements)
        entity.simpleShapeElements.addAll(shapeElements)
        entity.elementBackgrounds.addAll(backgrounds)
    }

    /**
     * Returns one flat list in the order text, pictures, progress, shapes, backgrounds. Pictures
     * and backgrounds carry their image objects when imageId is set. Unlike loadElements, this
     * method refreshes no text and writes nothing.
     */
    fun queryElements(entity: ElementWidgetEntity): List<Element2> {
        val context = DatabaseScope(WidgetXDatabase.builder.build())
        context.use { scope ->
            val db = scope.database
            // Returning from inside use still closes the scope, because use closes on every exit.
            // An entity that has never been saved yields an empty list.
            val widgetId = entity.id ?: return emptyList()
            val text = db.textElementDao.getTextElementsByWidgetId(widgetId)
            val pictures = db.pictureElementDao.getByWidgetId(widgetId)
            pictures.forEach { picture ->
                picture.imageId?.let {
                    val image = db.imageDao.getImageById(it)
                    picture.image = image
                }
            }
            val progress = db.progressElementDao.getByWidgetId(widgetId)
            val shapes = db.shapeElementDao.getShapeElementsByWidgetId(widgetId)
            val backgrounds = db.elementBackgroundDao.getBackgroundsByWidgetId(widgetId)
            backgrounds.forEach { background ->
                background.imageId?.let {
                    val image = db.imageDao.getImageById(it)
                    background.image = image
                }
            }
            return text + pictures + progress + shapes + backgrounds
        }
    }

    /**
    将文本元素中的字体名 originName 替换为 newName */
    fun renameWidget(originName: String, newName: String) {
        // Runs outside a transaction and passes newName before originName. Both are forwarded as
        // given, with no check for empty or equal names.
        val context = DatabaseScope(WidgetXDatabase.builder.build())
        context.use { db ->
            db.database.textElementDao.updateTypeface(newName, originName)
        }
    }

    /**
     * The image, if any, is saved first so the background row is written with its imageId. With a
     * null image, the existing imageId is kept as it is.
     */
    fun saveBackground(database: WidgetXDatabase, background: ElementBackground) {
        background.image?.let {
            val imageId = saveImage(database, it)
            background.imageId = imageId
        }
        val dao = database.elementBackgroundDao
        // A null id means insert: createTime and modifyTime are stamped and the returned id is
        // stored back. Otherwise only modifyTime is refreshed before the update. The two
        // currentTimeMillis calls can differ by a millisecond.
        if (background.id == null) {
            background.createTime = System.currentTimeMillis()
            background.modifyTime = System.currentTimeMillis()
            background.id = dao.insertBackground(background)
        } else {
            background.modifyTime = System.currentTimeMillis()
            dao.updateBackground(background)
        }
    }

    fun savePicture(database: WidgetXDatabase, pictureElement: PictureElement) {
        val dao = database.pictureElementDao
        // Unlike saveBackground, a picture without an image is not saved at all. The elvis return
        // leaves the method before any insert or update, so neither the row nor its widgetId is
        // written.
        pictureElement.image?.let {
            pictureElement.imageId = saveImage(database, it)
        } ?: return
        if (pictureElement.id == null) {
            pictureElement.createTime = System.currentTimeMillis()
            pictureElement.modifyTime = System.currentTimeMillis()
            pictureElement.id = dao.insert(pictureElement)
        } else {
            pictureElement.modifyTime = System.currentTimeMillis()
            dao.update(pictureElement)
        }
    }

    /**
     * Progress elements have no image step, so only the insert-or-update rule keyed on id applies.
     */
    fun saveProgress(database: WidgetXDatabase, progressElement: ProgressElement) {
        val dao = database.progressElementDao
        if (progressElement.id == null) {
            progressElement.createTime = System.currentTimeMillis()
            progressElement.modifyTime = System.currentTimeMillis()
            progressElement.id = dao.insert(progressElement)
        } else {
            progressElement.modifyTime = System.currentTimeMillis()
            dao.update(progressElement)
        }
    }

    /**
     * Shapes follow the same rule: no image step, an insert when id is null, and otherwise an
     * update with a new modifyTime.
     */
    fun saveShape(database: WidgetXDatabase, shapeElement: ShapeElement) {
        val dao = database.shapeElementDao
        if (shapeElement.id == null) {
            shapeElement.createTime = System.currentTimeMillis()
            shapeElement.modifyTime = System.currentTimeMillis()
            shapeElement.id = dao.insertShapeElement(shapeElement)
        } else {
            shapeElement.modifyTime = System.currentTimeMillis()
            dao.updateShapeElement(shapeElement)
        }
    }

    /**
     * Text rows are written with the author and text the element currently holds; refreshing from
     * the origin cache happens only in loadElements and syncTextOrigins.
     */
    fun saveText(database: WidgetXDatabase, textElement: TextElement) {
        val dao = database.textElementDao
        if (textElement.id == null) {
            textElement.createTime = System.currentTimeMillis()
            textElement.modifyTime = System.currentTimeMillis()
            textElement.id = dao.insertTextElement(textElement)
        } else {
            textElement.modifyTime = System.currentTimeMillis()
            dao.updateTextElement(textElement)
        }
    }


    /**
    更新组件
    更新已有的桌面组件实体信息到数据库中 */
    fun updateWidget(entity: ElementWidgetEntity) {
        // Writes only the widget row, outside a transaction; element lists held on the entity are
        // not saved by this call.
        val context = DatabaseScope(WidgetXDatabase.builder.build())
        context.use { db ->
            val dao = db.database.elementWidgetDao
            dao.updateElementWidget(entity)
        }
    }

    /**
     * Runs the same refresh as loadElements but without the one-hour age test. Every text element
     * with an originId and a cached entry is overwritten, however recently it changed. A missing
     * widget, or one without an id, ends the call with no writes.
     */
    fun syncTextOrigins(appWidgetId: Int) {
        val context = DatabaseScope(WidgetXDatabase.builder.build())
        context.use { db ->
            val database = db.database
            val widgetDao = database.elementWidgetDao
            val widget = widgetDao.getElementWidgetByAppWidgetId(appWidgetId) ?: return
            val widgetId = widget.id ?: return
            val textDao = database.textElementDao
            val textOriginCacheDao = database.textOriginCacheDao
            val textElements = textDao.getTextElementsByWidgetId(widgetId)
            textElements.forEach { textElement ->
                val originId = textElement.originId ?: return@forEach
                val cachedText =
                    textOriginCacheDao.getTextOriginCachesPage(originId, 0, 10).firstOrNull()
                        ?: return@forEach
                textElement.author = cachedText.author
                textElement.text = cachedText.content
                textElement.modifyTime = System.currentTimeMillis()
                textDao.updateTextElement(textElement)
                cachedText.used = booleanToInt(true)
                cachedText.modifyTime = System.currentTimeMillis()
                textOriginCacheDao.updateTextOriginCache(cachedText)
            }
        }
    }

   /**
    查找组件
    根据 appWidgetId 取出组件实体,并在一个事务中删除该组件及其所有元素,返回被删除的实体。 */
    fun findWidget(appWidgetId: Int): ElementWidgetEntity? {
        // The entity comes back without its element lists filled, because loadWidgetState deletes
        // the element rows without attaching them. A null result means no widget had this
        // appWidgetId.
        val holder = EntityHolder<ElementWidgetEntity>()
        val context = DatabaseScope(WidgetXDatabase.builder.build())
        context.use { db ->
            db.database.runInTransaction {
                loadWidgetState(
                    database = db.database,
                    widget = holder,
                    appWidgetId = appWidgetId
                )
            }
        }
        return holder.value
    }


    /**
    移除组件
    从数据库中删除指定的桌面组件及其文本、图片、进度、形状和背景元素。 */
    fun removeWidget(entity: ElementWidgetEntity?) {
        // A null entity is ignored before any database is built.
        if (entity == null) return
        val context = DatabaseScope(WidgetXDatabase.builder.build())
        context.use { db ->
            val widgetId = entity.id ?: -1L
            // An entity without an id still reaches deleteWidgetData, with -1 used for the element
            // lookups, and the widget row delete is attempted with the entity itself.
            db.database.runInTransaction {
                deleteWidgetData(
                    database = db.database, widgetId = widgetId,  entity = entity
                )
            }
        }
    }

    /**
    将指定 appWidgetId 的组件标记为已删除,并返回该组件 */
    fun findDeletedWidget(appWidgetId: Int): ElementWidgetEntity? {
        // Runs markWidgetDeleted in a transaction. The returned entity already carries the deleted
        // flag, or is null when nothing matched, and its element lists are not loaded.
        val holder = EntityHolder<ElementWidgetEntity>()
        val context = DatabaseScope(WidgetXDatabase.builder.build())
        context.use { db ->
            db.database.runInTransaction {
                markWidgetDeleted(
                    database = db.database,
                    widget = holder,
                    appWidgetId = appWidgetId
                )
            }
        }
        return holder.value
    }

    /**
    在一个事务中按类型批量删除给定的元素 */
    fun saveElements(elements: List<Element2>) {
        // Even an empty list opens a database and a transaction; saveElementsBatch then makes no
        // DAO call.
        val context = DatabaseScope(WidgetXDatabase.builder.build())
        context.use { db ->
            db.database.runInTransaction {
                saveElementsBatch(database = db.database, elements = elements)
            }
        }
    }


    /**
    加载组件列表
    按是否为临时组件加载组件实体列表,并附加各自的元素。 */
    fun loadWidgets(isTemp: Boolean): List<ElementWidgetEntity> {
        // The Boolean is mapped with booleanToInt before querying. Elements are attached with one
        // query per element type covering all widgets, not one per widget, and text elements are
        // not refreshed.
        val context = DatabaseScope(WidgetXDatabase.builder.build())
        context.use { db ->
            val widgets = db.database.elementWidgetDao
                .getElementWidgetsByTemp(booleanToInt(isTemp))
            attachElements(widgets, db.database)
            return widgets
        }
    }
    fun attachElements(widgets: List<ElementWidgetEntity>, database: WidgetXDatabase) {
        // Widgets without an id are left out of the id list passed to the queries.
        val widgetIds = widgets.mapNotNull { it.id }
        attachElementsByIds(widgets, widgetIds, database)
    }

    /**
     * Loads each element type for all ids at once and groups the rows by widgetId, then appends
     * each widget's group to its lists. Images are still fetched with one call per picture or
     * background that has an imageId. Example: with ids [3, 7] and texts only under 3, widget 7's
     * textElements stays as it was.
     */
    private fun attachElementsByIds(
        widgets: List<ElementWidgetEntity>,
        widgetIds: List<Long>,
        database: WidgetXDatabase
    ) {
        val textElements = database.textElementDao.getTextElementsByWidgetIds(widgetIds).groupBy { it.widgetId }
        val pictureElements = database.pictureElementDao.getByWidgetIds(widgetIds).groupBy { it.widgetId }
        val progressElements = database.progressElementDao.getByWidgetIds(widgetIds).groupBy { it.widgetId }
        val shapeElements = database.shapeElementDao.getShapeElementsByWidgetIds(widgetIds).groupBy { it.widgetId }
        val backgrounds = database.elementBackgroundDao.getBackgroundsByWidgetIds(widgetIds).groupBy { it.widgetId }

        val imageDao = database.imageDao
        widgets.forEach { widget ->
            textElements[widget.id]?.let { widget.textElements.addAll(it) }
            // Only pictures and backgrounds that belong to a listed widget get their images
            // loaded.
            pictureElements[widget.id]?.let { elements ->
                widget.pictureElements.addAll(elements)
                elements.forEach { picture ->
                    picture.imageId?.let { picture.image = imageDao.getImageById(it) }
                }
            }
            progressElements[widget.id]?.let { widget.progressElements.addAll(it) }
            shapeElements[widget.id]?.let { widget.simpleShapeElements.addAll(it) }
            backgrounds[widget.id]?.let { elements ->
                widget.elementBackgrounds.addAll(elements)
                elements.forEach { background ->
                    background.imageId?.let { background.image = imageDao.getImageById(it) }
                }
            }
        }
    }

    /**
    根据桌面组件ID加载组件
    */
    fun findWidgetWithElements(appWidgetId: Int): ElementWidgetEntity? {
        // Returns null when no widget has this appWidgetId. Otherwise loadElements fills the
        // entity, which may rewrite stale text elements from the origin cache before returning.
        val context = DatabaseScope(WidgetXDatabase.builder.build())
        context.use { scope ->
            val db = scope.database
            val entity = db.elementWidgetDao.getElementWidgetByAppWidgetId(appWidgetId) ?: return null
            loadElements(db, entity)
            return entity
        }
    }

    /**
    根据主键ID加载组件
    */
    fun findWidgetById(widgetId: Long): ElementWidgetEntity? {
        // Same as findWidgetWithElements, except the widget is looked up by primary key.
        val context = DatabaseScope(WidgetXDatabase.builder.build())
        context.use { scope ->
            val db = scope.database
            val entity = db.elementWidgetDao.getElementWidgetById(widgetId) ?: return null
            loadElements(db, entity)
            return entity
        }
    }


    /**
     * With deleted null, every widget is returned. Otherwise all rows are loaded and then filtered
     * in memory, with a null deleted flag counting as booleanToInt(false). Example: passing
     * booleanToInt(true) keeps only widgets flagged by markWidgetDeleted.
     */
    fun listWidgets(deleted: Int? = null): List<ElementWidgetEntity> {
        val context = DatabaseScope(WidgetXDatabase.builder.build())
        context.use { scope ->
            val db = scope.database
            val widgets = db.elementWidgetDao.getAllElementWidgets()
            val filtered = if (deleted == null) {
                widgets
            } else {
                widgets.filter { widget -> (widget.deleted ?: booleanToInt(false)) == deleted }
            }
            attachElements(filtered, db)
            return filtered
        }
    }

    /**
     * Finds widgets whose picture or background elements point at any image with this md5. The
     * images give their ids, those ids select pictures and backgrounds, and their widgetIds select
     * the widgets, which then get all their elements attached. A null image id or element widgetId
     * throws at the !! operator.
     */
    fun findWidgetsByMd5(md5: String): List<ElementWidgetEntity> {
        val context = DatabaseScope(WidgetXDatabase.builder.build())
        context.use { scope ->
            val db = scope.database
            val widgetDao = db.elementWidgetDao
            val images = db.imageDao.getImagesByMd5(md5)
            val imageMap = images.associateBy({ it.id!! }, { it })
            // A widget that matches through several elements has its id added once per match, and
            // the list is not deduplicated.
            val elementWidgetIds = mutableListOf<Long>()
            val pictureElements = db.pictureElementDao.getByImageIds(imageMap.keys)
            pictureElements.forEach { picture ->
                elementWidgetIds.add(picture.widgetId!!)
            }
            val backgroundElements = db.elementBackgroundDao.getBackgroundsByImageIds(imageMap.keys)
            backgroundElements.forEach { background ->
                elementWidgetIds.add(background.widgetId!!)
            }

            val widgets = widgetDao.getElementWidgetsByIds(elementWidgetIds)
            attachElementsByIds(widgets, elementWidgetIds, db)
            return widgets
        }
    }
}

// Property forms of the database's DAO getters, as this file reads them
private val WidgetXDatabase.elementWidgetDao get() = elementWidgetDao()
/**
 * Each access to these properties calls the matching DAO getter again, so methods that use a DAO
 * several times keep it in a local.
 */
private val WidgetXDatabase.textElementDao get() = textElementDao()
private val WidgetXDatabase.pictureElementDao get() = pictureElementDao()
private val WidgetXDatabase.imageDao get() = imageDao()
private val WidgetXDatabase.progressElementDao get() = progressElementDao()
private val WidgetXDatabase.shapeElementDao get() = shapeElementDao()
private val WidgetXDatabase.elementBackgroundDao get() = elementBackgroundDao()
private val WidgetXDatabase.textOriginCacheDao get() = textOriginCacheDao()
