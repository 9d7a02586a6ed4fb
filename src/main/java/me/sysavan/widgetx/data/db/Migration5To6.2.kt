package me.sysavan.widgetx.data.db

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

class Migration5To6 : Migration(5, 6) {
    /**
     * Kept so Room has a path across 5→6 and can chain through to later steps.
     */
    override fun migrate(database: SupportSQLiteDatabase) {
        // No schema changes in this version.
    }
}
