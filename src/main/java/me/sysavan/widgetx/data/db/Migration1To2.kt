/*
 * Upgrades 1 to 2 by adding TextElement.style, which defaults to 0 for existing rows, and a
 * nullable text column typeface.
 */
package me.sysavan.widgetx.data.db

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

class Migration1To2 : Migration(1, 2) {
    override fun migrate(database: SupportSQLiteDatabase) {
        database.execSQL("alter table TextElement add column style INTEGER default 0")
        database.execSQL("alter table TextElement add column typeface TEXT ")
    }
}
