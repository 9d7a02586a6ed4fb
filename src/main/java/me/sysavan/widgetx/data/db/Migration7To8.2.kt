package me.sysavan.widgetx.data.db

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

class Migration7To8 : Migration(7, 8) {
    /**
     * Kept so Room has a path across 7→8 and can chain through to later steps.
     */
    override fun migrate(database: SupportSQLiteDatabase) {
        // No schema changes in this version.
    }
}
