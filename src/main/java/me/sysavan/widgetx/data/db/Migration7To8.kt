/*
 * Upgrades the schema from 7 to 8 by adding four nullable INTEGER columns (_left, _right, top,
 * bottom) to Image, so rows from before the upgrade hold NULL in them.
 */
package me.sysavan.widgetx.data.db

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

class Migration7To8 : Migration(7, 8) {
    override fun migrate(database: SupportSQLiteDatabase) {
        database.execSQL(
            "alter table Image add column '_left' INTEGER"
        )
        database.execSQL(
            "alter table Image add column '_right' INTEGER"
        )
        database.execSQL(
            "alter table Image add column 'top' INTEGER"
        )
        database.execSQL(
            "alter table Image add column 'bottom' INTEGER"
        )
    }

}
