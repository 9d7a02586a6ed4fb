/*
 * Upgrades 19 to 20 by creating the ElementBackground table, keyed by id. Every column is
 * nullable: widgetId, imageId, color, alpha, radius and both timestamps.
 */
package me.sysavan.widgetx.data.db

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

class Migration19To20 : Migration(19, 20) {
    override fun migrate(database: SupportSQLiteDatabase) {
        database.execSQL("CREATE TABLE IF NOT EXISTS `ElementBackground` (`id` INTEGER, `widgetId` INTEGER, `imageId` INTEGER, `color` INTEGER, `alpha` INTEGER, `radius` INTEGER, `createTime` INTEGER, `modifyTime` INTEGER, PRIMARY KEY(`id`))")
    }

}
