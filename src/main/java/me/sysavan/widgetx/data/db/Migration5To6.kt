/*
 * Upgrades the Room schema from version 5 to 6 by adding three nullable columns to
 * CarouselWidgetEntity, so rows that already exist hold NULL in each of them.
 */
package me.sysavan.widgetx.data.db

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

class Migration5To6 : Migration(5, 6) {
    override fun migrate(database: SupportSQLiteDatabase) {
        database.execSQL(
            "alter table CarouselWidgetEntity add column 'titles' TEXT"
        )
        database.execSQL(
            "alter table CarouselWidgetEntity add column 'titleSize' INTEGER"
        )
        database.execSQL(
            "alter table CarouselWidgetEntity add column 'titleColor' INTEGER"
        )
    }

}
