/*
 * Upgrades 13 to 14 in two parts. The four element tables each gain a nullable text column action,
 * and ElementWidgetEntity gains nullable integers widgetWidth and widgetHeight.
 */
package me.sysavan.widgetx.data.db

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

class Migration13To14 : Migration(13, 14) {
    override fun migrate(database: SupportSQLiteDatabase) {
        database.execSQL("alter table PictureElement add column 'action' TEXT")
        database.execSQL("alter table TextElement add column 'action' TEXT")
        database.execSQL("alter table ProgressElement add column 'action' TEXT")
        // SimpleShapeElement is created by Migration10To11, so this statement depends on that step
        // having run earlier in the chain.
        database.execSQL("alter table SimpleShapeElement add column 'action' TEXT")

        database.execSQL("alter table ElementWidgetEntity add column 'widgetWidth' INTEGER")
        database.execSQL("alter table ElementWidgetEntity add column 'widgetHeight' INTEGER")
    }
}
