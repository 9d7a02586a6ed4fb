/*
 * Upgrades version 11 to 12 by giving both ImageWidgetEntity and ElementWidgetEntity four nullable
 * integer padding columns, one for each edge.
 */
package me.sysavan.widgetx.data.db

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

class Migration11To12 : Migration(11, 12) {
    override fun migrate(database: SupportSQLiteDatabase) {
        // SQLite adds one column per ALTER TABLE statement, so each edge needs its own call. Rows
        // that already exist read NULL in the new column because no default is given.
        database.execSQL("alter table ImageWidgetEntity add column 'paddingStart' INTEGER")
        database.execSQL("alter table ImageWidgetEntity add column 'paddingEnd' INTEGER")
        database.execSQL("alter table ImageWidgetEntity add column 'paddingTop' INTEGER")
        database.execSQL("alter table ImageWidgetEntity add column 'paddingBottom' INTEGER")

        // ElementWidgetEntity gets the same four nullable padding columns as the image widget
        // table.
        database.execSQL("alter table ElementWidgetEntity add column 'paddingStart' INTEGER")
        database.execSQL("alter table ElementWidgetEntity add column 'paddingEnd' INTEGER")
        database.execSQL("alter table ElementWidgetEntity add column 'paddingTop' INTEGER")
        database.execSQL("alter table ElementWidgetEntity add column 'paddingBottom' INTEGER")
    }
}
