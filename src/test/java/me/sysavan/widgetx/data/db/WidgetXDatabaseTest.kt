/*
 * Tests for the Room database behind the widget store. One test saves an image widget with its
 * image and action through WidgetStore, then reads them back through the store and the Action DAO.
 * The other test cuts a freshly created file back to version 20 with raw SQLite, reopens it
 * through the store so the migrations run, and then checks the old rows and the restored tables.
 * Every store and DAO call goes through offMain, and setUp initializes the database before each
 * test.
 */
package me.sysavan.widgetx.data.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import app.entity.ImageWidgetEntity
import app.entity.PopupEntity
import app.entity.WidgetAction
import app.entity.WidgetImage
import app.util.parseAction
import app.widget3.WidgetStore
import me.sysavan.widgetx.net.ServerTesting.offMain
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WidgetXDatabaseTest {
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        // Runs before every test, so that WidgetStore and useDatabase have a database to work on.
        WidgetXDatabase.initialize(context)
    }

    @Test
    fun imageWidgetIsReadBackWithItsImageAndAction() {
        val action = WidgetAction(type = 2, data = "https://example.org", description = "site")
        action.needSave = true
        val image = WidgetImage(path = "/cache/a.png", originPath = "/pictures/a.png", md5 = "0a1b")
        offMain { WidgetStore().saveImageWidget(action, image, ImageWidgetEntity(appWidgetId = 7)) }

        // The widget is looked up by the appWidgetId 7 it was saved under, and the !! fails the
        // test if no row is found.
        val widget = offMain { WidgetStore().getImageWidgetWithImage(7) }!!
        assertEquals("/pictures/a.png", widget.image?.originPath)
        assertEquals("0a1b", widget.image?.md5)
        // The widget keeps its action in a form that parseAction turns back into a WidgetAction,
        // so type and data have to survive that round trip.
        val saved = widget.action.parseAction()!!
        assertEquals(2, saved.type)
        assertEquals("https://example.org", saved.data)
        // needSave put the action in the Action table too
        assertEquals(listOf("site"), offMain { WidgetXDatabase.useDatabase { it.actionDao().getAllActions() } }.map { it.description })
    }

    /**
     * A file at version 20: the schema of version 24 without what migrations 21 to 24 add. Opening
     * it runs the app's migrations, and Room checks the result against the entities.
     */
    @Test
    fun version20FileIsMigratedTo24KeepingItsRows() {
        // Opening the writable database makes Room create the file at the current schema, so the
        // raw statements below have tables and columns to remove.
        offMain { WidgetXDatabase.useDatabase { it.openHelper.writableDatabase } }
        val file = context.getDatabasePath("widgetx")
        // Plain SQLiteDatabase bypasses Room, so no migration or schema check runs while the file
        // is being cut back.
        SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READWRITE).use { db ->
            db.execSQL("alter table ElementWidgetEntity drop column autoSize")
            db.execSQL("alter table TextElement drop column shadow")
            db.execSQL("alter table TextElement drop column shadowColor")
            db.execSQL("drop table PopupEntity")
            db.execSQL("alter table ElementWidgetEntity drop column optionWidth")
            db.execSQL("alter table ElementWidgetEntity drop column optionHeight")
            // Image id 3 is the imageId of the widget row inserted next, so the later read only
            // finds the image if the migrated tables still join.
            db.execSQL("insert into Image (id, path, originPath, md5, type, alpha, rotation, radius, isCircle) values (3, '/cache/b.png', '/pictures/b.png', 'ff', 0, 255, 0, 0, 0)")
            db.execSQL("insert into ImageWidgetEntity (id, appWidgetId, imageId, imageType, temp) values (1, 11, 3, 0, 0)")
            // Room reads this user version when it opens the file, and that is what makes it run
            // the steps from 20 up.
            db.version = 20
        }

        // appWidgetId 11 exists only through the raw insert, so finding it shows that the
        // migrations kept existing rows.
        val widget = offMain { WidgetStore().getImageWidgetWithImage(11) }!!
        assertEquals("/pictures/b.png", widget.image?.originPath)
        offMain { WidgetXDatabase.useDatabase { db ->
            assertEquals(24, db.openHelper.readableDatabase.version)
            // The raw insert went only into ImageWidgetEntity, so no element widget may exist for
            // 11 after migrating.
            assertNull(db.elementWidgetDao().getElementWidgetByAppWidgetId(11))
            // PopupEntity was dropped above, so an insert and a read-back prove that a migration
            // recreated the table with its column field.
            val id = db.popupDao().insert(PopupEntity(column = 4, row = 2, gravity = 0, offsetX = 0, offsetY = 0, radius = 8))
            assertEquals(4, db.popupDao().getById(id)!!.column)
        } }
    }
}
