/*
 * Upgrades 21 to 22 by creating the PopupEntity table, keyed by id.
 */
package me.sysavan.widgetx.data.db

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

class Migration21To22 : Migration(21, 22) {
    override fun migrate(database: SupportSQLiteDatabase) {
        // Every column except id and actions is NOT NULL with no default, which a newly created
        // and empty table allows. The entity must declare the same nullability, because Room
        // checks the migrated table against it.
        database.execSQL(
            "CREATE TABLE IF NOT EXISTS `PopupEntity` (`id` INTEGER, `actions` TEXT, `column` INTEGER NOT NULL, `row` INTEGER NOT NULL, `type` INTEGER NOT NULL, `orientation` INTEGER NOT NULL, `gravity` INTEGER NOT NULL, `offsetX` INTEGER NOT NULL, `offsetY` INTEGER NOT NULL, `textColor` INTEGER NOT NULL, `textSize` INTEGER NOT NULL, `background` TEXT NOT NULL, `radius` INTEGER NOT NULL, PRIMARY KEY(`id`))"
        )
    }

}
