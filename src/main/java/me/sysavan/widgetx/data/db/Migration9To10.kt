/*
 * Upgrades the schema from 9 to 10 by adding a nullable autoCorner column to ProgressElement.
 */
package me.sysavan.widgetx.data.db

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

class Migration9To10 : Migration(9, 10) {
    override fun migrate(database: SupportSQLiteDatabase) {
        database.execSQL(
            "alter table ProgressElement add column 'autoCorner' INTEGER"
        )
    }
}
