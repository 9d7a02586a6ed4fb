/*
 * Upgrades version 12 to 13 by adding a nullable text column audio to GifWidgetEntity, so existing
 * rows read NULL.
 */
package me.sysavan.widgetx.data.db

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

class Migration12To13 : Migration(12, 13) {
    override fun migrate(database: SupportSQLiteDatabase) {
        database.execSQL("alter table GifWidgetEntity add column 'audio' TEXT")
    }
}
