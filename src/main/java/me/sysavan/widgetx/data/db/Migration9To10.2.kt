package me.sysavan.widgetx.data.db

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

class Migration9To10 : Migration(9, 10) {
    /**
     * Kept so Room has a path across 9→10 and can chain through to later steps.
     */
    override fun migrate(database: SupportSQLiteDatabase) {
        // No schema changes in this version.
    }
}
