/*
 * Upgrades 18 to 19 by adding nullable integer columns shadow and blur to Image. Existing images
 * read NULL for both.
 */
package me.sysavan.widgetx.data.db

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

class Migration18To19 : Migration(18, 19) {
    override fun migrate(database: SupportSQLiteDatabase) {
        database.execSQL("alter table Image add column 'shadow' Integer")
        database.execSQL("alter table Image add column 'blur' Integer")
    }

}
