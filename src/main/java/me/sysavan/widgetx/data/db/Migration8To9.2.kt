package me.sysavan.widgetx.data.db

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

class Migration8To9 : Migration(8, 9) {
    /**
     * Kept so Room has a path across 8→9 and can chain through to later steps.
     */
    override fun migrate(database: SupportSQLiteDatabase) {
        // No schema changes in this version.
    }
}
