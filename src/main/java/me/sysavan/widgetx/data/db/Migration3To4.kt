/*
 * Upgrades 3 to 4 by adding five columns to TextOrigin: uniqueId, website, version, interval and
 * lastLoadTime.
 */
package me.sysavan.widgetx.data.db

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

class Migration3To4 : Migration(3, 4) {
    override fun migrate(database: SupportSQLiteDatabase) {
        database.execSQL("alter table TextOrigin add column uniqueId TEXT")
        database.execSQL("alter table TextOrigin add column website TEXT")
        database.execSQL("alter table TextOrigin add column version INTEGER")
        // SQLite demands a non-null default when a NOT NULL column is added, so existing origins
        // get interval 0. The other four new columns stay nullable.
        database.execSQL("alter table TextOrigin add column interval INTEGER not null default 0")
        database.execSQL("alter table TextOrigin add column lastLoadTime INTEGER")
    }
}
