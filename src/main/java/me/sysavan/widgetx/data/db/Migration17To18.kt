/*
 * Upgrades 17 to 18 by adding a nullable text column imageKey to the Image table.
 */
package me.sysavan.widgetx.data.db

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

class Migration17To18 : Migration(17, 18) {
    override fun migrate(database: SupportSQLiteDatabase) {
        database.execSQL("alter table Image add column 'imageKey' TEXT")
    }

}
