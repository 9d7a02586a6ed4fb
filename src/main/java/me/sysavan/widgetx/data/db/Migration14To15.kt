/*
 * Upgrades 14 to 15 by adding nullable integer columns ready and background to
 * ElementWidgetEntity. Rows from older versions read NULL in both.
 */
package me.sysavan.widgetx.data.db

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

class Migration14To15 : Migration(14, 15) {
    override fun migrate(database: SupportSQLiteDatabase) {
        database.execSQL("alter table ElementWidgetEntity add column 'ready' INTEGER")
        database.execSQL("alter table ElementWidgetEntity add column 'background' INTEGER")
    }
}
