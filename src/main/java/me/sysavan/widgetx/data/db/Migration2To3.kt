/*
 * Upgrades 2 to 3 by adding a nullable text column variables to ElementWidgetEntity, so existing
 * rows read NULL.
 */
package me.sysavan.widgetx.data.db

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

class Migration2To3 : Migration(2, 3) {
    override fun migrate(database: SupportSQLiteDatabase) {
        database.execSQL("alter table ElementWidgetEntity add column variables TEXT ")
    }
}
