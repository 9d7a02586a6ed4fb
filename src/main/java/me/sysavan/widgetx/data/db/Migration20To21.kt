/*
 * Upgrades 20 to 21 by adding nullable integer columns optionWidth and optionHeight to
 * ElementWidgetEntity. Existing widgets read NULL for both.
 */
package me.sysavan.widgetx.data.db

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

class Migration20To21 : Migration(20, 21) {
    override fun migrate(database: SupportSQLiteDatabase) {
        database.execSQL("alter table ElementWidgetEntity add column 'optionWidth' INTEGER")
        database.execSQL("alter table ElementWidgetEntity add column 'optionHeight' INTEGER")
    }

}
