/*
 * Upgrades the schema from 8 to 9. It raises a preference flag for the action-refactor dialog
 * before any SQL runs, replaces ActionWidgetMap with a new WidgetActionMap table, and adds a
 * nullable action column to four widget entity tables.
 */
package me.sysavan.widgetx.data.db

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import app.prefs.putBoolean2

class Migration8To9 : Migration(8, 9) {
    override fun migrate(database: SupportSQLiteDatabase) {
        //显示动作系统升级提示
        putBoolean2("need_show_action_refactor_dialog", true)
        // Rows of the old table are discarded and not copied into WidgetActionMap. Without IF
        // EXISTS, this statement needs ActionWidgetMap to be present.
        database.execSQL("DROP TABLE 'ActionWidgetMap'")
        //创建新表 WidgetActionMap
        database.execSQL(
            "CREATE TABLE IF NOT EXISTS `WidgetActionMap` (" +
                    "`id` INTEGER, `action` TEXT, " +
                    "`appWidgetId` INTEGER, `partIndex` INTEGER NOT NULL, " +
                    "PRIMARY KEY(`id`))"
        )
        //添加 action 字段
        database.execSQL(
            "alter table ImageWidgetEntity add column 'action' TEXT"
        )
        database.execSQL(
            "alter table GifWidgetEntity add column 'action' TEXT"
        )
        database.execSQL(
            "alter table ElementWidgetEntity add column 'action' TEXT"
        )
        database.execSQL(
            "alter table FakeIconWidgetEntity add column 'action' TEXT"
        )
    }

}
