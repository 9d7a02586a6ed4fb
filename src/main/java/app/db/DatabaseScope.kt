/*
 * Pairs a newly built database with Closeable so `use` closes it when the block ends; build works
 * only once WidgetXDatabase.initialize has stored the builder.
 */
package app.db

import me.sysavan.widgetx.data.db.WidgetXDatabase
import java.io.Closeable

/**
 * Holds one opened database; close() closes it, so `use` releases the connection.
 */
class DatabaseScope(val database: WidgetXDatabase) : Closeable {
    override fun close() {
        database.close()
    }
}

/**
 * Opens a new database from the builder stored by WidgetXDatabase.initialize.
 */
fun build(database: WidgetXDatabase.Companion): WidgetXDatabase = database.builder.build()
