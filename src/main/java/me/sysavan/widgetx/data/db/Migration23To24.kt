/*
 * Upgrades 23 to 24, the version WidgetXDatabase declares, by adding a nullable integer autoSize
 * to ElementWidgetEntity.
 */
package me.sysavan.widgetx.data.db

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

class Migration23To24 : Migration(23, 24) {
    override fun migrate(database: SupportSQLiteDatabase) {
        database.execSQL("alter table ElementWidgetEntity add column 'autoSize' Integer")
    }
}
