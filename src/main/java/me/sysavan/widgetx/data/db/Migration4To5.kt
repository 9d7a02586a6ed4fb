/*
 * Upgrades 4 to 5 by adding four nullable integer edge columns to MultiBlockWidgetEntity.
 */
package me.sysavan.widgetx.data.db

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

class Migration4To5 : Migration(4, 5) {
    override fun migrate(database: SupportSQLiteDatabase) {
        // Left and right are stored as _left and _right, while top and bottom keep plain names.
        // The entity's column names must match these exactly to pass Room's schema check.
        database.execSQL("alter table MultiBlockWidgetEntity add column '_left' INTEGER")
        database.execSQL("alter table MultiBlockWidgetEntity add column '_right' INTEGER")
        database.execSQL("alter table MultiBlockWidgetEntity add column 'top' INTEGER")
        database.execSQL("alter table MultiBlockWidgetEntity add column 'bottom' INTEGER")
    }
}
