/*
 * Upgrades 15 to 16 by giving the four element tables nullable REAL pivotX and pivotY columns. It
 * also gives TextElement a rotation column.
 */
package me.sysavan.widgetx.data.db

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

class Migration15To16 : Migration(15, 16) {
    override fun migrate(database: SupportSQLiteDatabase) {
        // SQLite rejects adding a NOT NULL column without a non-null default. The default 0 is
        // therefore required, and it leaves every existing text row with rotation 0.
        database.execSQL("alter table TextElement add column 'rotation' INTEGER not null default 0")
        database.execSQL("alter table TextElement add column 'pivotX' REAL")
        database.execSQL("alter table TextElement add column 'pivotY' REAL")
        // Only TextElement receives rotation in this step; the picture, shape and progress tables
        // get just the pivot pair.
        database.execSQL("alter table PictureElement add column 'pivotX' REAL")
        database.execSQL("alter table PictureElement add column 'pivotY' REAL")
        database.execSQL("alter table SimpleShapeElement add column 'pivotX' REAL")
        database.execSQL("alter table SimpleShapeElement add column 'pivotY' REAL")
        database.execSQL("alter table ProgressElement add column 'pivotX' REAL")
        database.execSQL("alter table ProgressElement add column 'pivotY' REAL")
    }
}
