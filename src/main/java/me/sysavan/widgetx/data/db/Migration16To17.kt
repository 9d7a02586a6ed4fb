/*
 * Upgrades 16 to 17 by adding a nullable text column rotationVariable to the text, progress,
 * picture and simple shape element tables.
 */
package me.sysavan.widgetx.data.db

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

class Migration16To17 : Migration(16, 17) {
    override fun migrate(database: SupportSQLiteDatabase) {
        // Each table needs its own statement, and all four tables must already exist at version 16
        // for the step to succeed.
        database.execSQL("alter table TextElement add column 'rotationVariable' TEXT")
        database.execSQL("alter table ProgressElement add column 'rotationVariable' TEXT")
        database.execSQL("alter table PictureElement add column 'rotationVariable' TEXT")
        database.execSQL("alter table SimpleShapeElement add column 'rotationVariable' TEXT")
    }
}
