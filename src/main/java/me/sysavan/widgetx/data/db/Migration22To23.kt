/*
 * Upgrades 22 to 23 by adding nullable integer columns shadow and shadowColor to TextElement. Rows
 * created earlier read NULL in both.
 */
package me.sysavan.widgetx.data.db

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

class Migration22To23 : Migration(22, 23) {
    override fun migrate(database: SupportSQLiteDatabase) {
        database.execSQL("alter table TextElement add column 'shadow' Integer")
        database.execSQL("alter table TextElement add column 'shadowColor' Integer")
    }

}
