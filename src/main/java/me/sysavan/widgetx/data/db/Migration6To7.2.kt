package me.sysavan.widgetx.data.db

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

class Migration6To7 : Migration(6, 7) {
    /**
     * Kept so Room has a path across 6→7 and can chain through to later steps.
     */
    override fun migrate(database: SupportSQLiteDatabase) {
        // No schema changes in this version.
    }
}
