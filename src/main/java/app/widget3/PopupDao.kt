/*
 * Manages popup rows, each call opening a database scope that is closed when the call returns.
 * Creation inserts a popup built from fixed default values and stores the returned row id in it,
 * so the caller gets an already saved entity. Updates, reads and deletes pass the entity or id
 * straight to the popup DAO.
 */
package app.widget3

import app.entity.PopupEntity
import me.sysavan.widgetx.data.db.WidgetXDatabase
import app.db.build
import app.db.DatabaseScope

/**
 * 悬浮窗数据库访问对象
 * 用于处理悬浮窗相关的数据库操作，包括增删改查
 */
class PopupDao {

    /**
     * 添加默认悬浮窗
     * @return 返回新创建的悬浮窗实体对象
     */
    fun addDefaultPopup(): PopupEntity {
        val popupEntity = PopupEntity(null, "", 3, 3, 0, 0, 81, 0, 0, -1, 0, "border", 8)
        DatabaseScope(
            build(WidgetXDatabase)
        ).use { scope ->
            popupEntity.run {
                // The insert's return value becomes id, so later updatePopup or deletePopup calls
                // can find this row.
                id = scope.database.popupDao().insert(this)
            }
        }
        return popupEntity
    }

    /**
     * 更新悬浮窗信息
     * @param popupEntity 要更新的悬浮窗实体对象
     */
    fun updatePopup(popupEntity: PopupEntity) {
        DatabaseScope(
            build(WidgetXDatabase)
        ).use { scope ->
            scope.database.popupDao().update(popupEntity)
        }
    }

    /**
     * 获取所有悬浮窗信息
     * @return 返回所有悬浮窗实体对象的列表
     */
    fun getAllPopups(): List<PopupEntity> {
        return DatabaseScope(
            build(WidgetXDatabase)
        ).use { scope ->
            scope.database.popupDao().getAll()
        }
    }

    /**
     * 根据ID获取悬浮窗信息
     * @param id 悬浮窗的唯一标识
     * @return 返回指定ID的悬浮窗实体对象，如果不存在则返回null
     */
    fun getPopupById(id: Long): PopupEntity? {
        return DatabaseScope(
            build(WidgetXDatabase)
        ).use { scope ->
            scope.database.popupDao().getById(id)
        }
    }

    /**
     * 删除指定的悬浮窗
     * @param popupEntity 要删除的悬浮窗实体对象
     */
    fun deletePopup(popupEntity: PopupEntity) {
        DatabaseScope(
            build(WidgetXDatabase)
        ).use { scope ->
            scope.database.popupDao().delete(popupEntity)
        }
    }
}
