/*
 * Stores text origins and their cached texts, opening a fresh database scope per call. Origins are
 * saved by insert or update depending on whether an id is set. Caches are keyed by an origin id,
 * read in pages and counted, and removed together with their origin.
 */
package app.widget3

import app.entity.TextOrigin
import app.entity.TextOriginCache
import me.sysavan.widgetx.data.db.WidgetXDatabase
import app.db.build
import app.db.DatabaseScope

/**
 * 文本数据访问对象
 * 负责所有与文本相关的数据库操作
 */
class TextOriginDao {

    fun insertTextOrigins(textOrigins: List<TextOrigin>) {
        DatabaseScope(
            build(WidgetXDatabase)
        ).use { scope ->
            val textOriginDao = scope.database.textOriginDao()
            // Items without an id are inserted. Items that already have an id are updated.
            val insertTextOrigins = textOrigins.filter { it.id == null }
            // Ids produced by this batch insert are not copied back into the list items.
            textOriginDao.insertTextOrigins(insertTextOrigins)
            textOrigins.filter { it.id != null }.forEach { textOriginDao.updateTextOrigin(it) }
        }
    }

    fun insertTextOriginCache(textOriginCache: TextOriginCache) {
        DatabaseScope(
            build(WidgetXDatabase)
        ).use {
            it.database.textOriginCacheDao().insertTextOriginCache(textOriginCache)
        }
    }

    fun updateTextOriginCache(textOriginCache: TextOriginCache) {
        DatabaseScope(
            build(WidgetXDatabase)
        ).use { scope ->
            scope.database.textOriginCacheDao().updateTextOriginCache(textOriginCache)
        }
    }


    /**
     * 获取缓存的数量
     */
    fun getCacheCount(originId: Long?): Int {
        // A null origin id returns 0 without opening the database.
        originId ?: return 0
        return DatabaseScope(
            build(WidgetXDatabase)
        ).use { scope ->
            scope.database.textOriginCacheDao().countTextOriginCaches(originId, false)
        }
    }

    fun deleteTextOrigin(textOrigin: TextOrigin) {
        DatabaseScope(
            build(WidgetXDatabase)
        ).use {
            it.database.run {
                // An origin without an id returns from deleteTextOrigin entirely, after use has
                // closed the scope, and nothing is deleted.
                val textOriginId = textOrigin.id ?: return
                // Caches are deleted before their origin, so no cache row is left pointing at a
                // removed origin.
                textOriginCacheDao().deleteTextOriginCaches(textOriginId)
                textOriginDao().deleteTextOrigin(textOrigin)
            }
        }
    }

    /**
     * 获取所有文本源
     */
    fun getAllTextOrigins(): List<TextOrigin> {
        return DatabaseScope(
            build(WidgetXDatabase)
        ).use {
            it.database.textOriginDao().getAllTextOrigins()
        }
    }

    /**
     * 获取指定原文的缓存文本
     */
    fun getTextOriginCachePage(
        textOriginId: Long,
        page: Int = 1,
        itemCount: Int = 50
    ): List<TextOriginCache> {
        // Pages are 1-based. With the default 50 per page, page 3 skips 100 rows and returns the
        // next 50. Page 0 or below gives a negative offset.
        return DatabaseScope(
            build(WidgetXDatabase)
        ).use { scope ->
            scope.database.textOriginCacheDao().getTextOriginCachesPage(
                textOriginId,
                itemCount.times(page - 1),
                itemCount
            )
        }
    }

    fun saveTextOrigin(textOrigin: TextOrigin) {
        DatabaseScope(
            build(WidgetXDatabase)
        ).use {
            val textOriginDao = it.database.textOriginDao()
            // This saves a single origin, and the generated id is not written back to textOrigin.
            if (textOrigin.id == null) {
                textOriginDao.insertTextOrigin(textOrigin)
            } else {
                textOriginDao.updateTextOrigin(textOrigin)
            }
        }
    }
}
