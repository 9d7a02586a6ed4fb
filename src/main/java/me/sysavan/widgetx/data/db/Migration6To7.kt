/*
 * Upgrades the schema from 6 to 7 by creating the ProgressElement table, and IF NOT EXISTS turns
 * the statement into a no-op when the table is already there. Column names, types and NOT NULL
 * flags have to match the entity exactly, because Room checks the resulting schema after
 * migrating. Progress, max and min are kept as TEXT.
 */
package me.sysavan.widgetx.data.db

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

class Migration6To7 : Migration(6, 7) {
    override fun migrate(database: SupportSQLiteDatabase) {
        database.execSQL(
            "CREATE TABLE IF NOT EXISTS `ProgressElement` " +
                    "(`id` INTEGER, `widgetId` INTEGER, `progress` TEXT, `max` TEXT, " +
                    "`min` TEXT, `x` REAL NOT NULL, `y` REAL NOT NULL, " +
                    "`width` REAL NOT NULL, `height` REAL NOT NULL, " +
                    "`order` INTEGER NOT NULL, `type` INTEGER NOT NULL, " +
                    "`rotation` INTEGER NOT NULL, `reverse` INTEGER NOT NULL, " +
                    "`backgroundColor` INTEGER NOT NULL, " +
                    "`borderColor` INTEGER NOT NULL, `progressColor` INTEGER NOT NULL, " +
                    "`borderWidth` INTEGER NOT NULL, `radius` INTEGER NOT NULL, " +
                    "`createTime` INTEGER, `modifyTime` INTEGER, `deleted` INTEGER, " +
                    "PRIMARY KEY(`id`))"
        )
    }
}
