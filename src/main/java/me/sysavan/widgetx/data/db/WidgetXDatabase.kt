/*
 * Defines the Room database file named widgetx at schema version 24 over twenty entity tables,
 * exposing its DAOs as abstract getters. It can be opened in two ways. In the first, initialize
 * stores a configured builder in the companion, and each useDatabase call then builds a database
 * from it, runs the lambda and closes the DatabaseScope through use. In the second, createDatabase
 * builds one at once with main-thread queries allowed and returns it wrapped in DatabaseScope.
 * Both paths register the same upgrade chain from getMigrations, so an installed file at any
 * listed version is stepped forward to 24.
 */
package me.sysavan.widgetx.data.db

import android.annotation.SuppressLint
import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import app.db.DatabaseScope
import app.entity.ElementBackground
import app.entity.ElementWidgetEntity
import app.entity.FakeIconWidget2
import app.entity.GifWidgetEntity
import app.entity.ImageWidgetEntity
import app.entity.ImageWidgetMapEntity
import app.entity.MultiBlockWidgetEntity
import app.entity.PictureElement
import app.entity.PopupEntity
import app.entity.ProgressElement
import app.entity.Promotion
import app.entity.ShapeElement
import app.entity.TextElement
import app.entity.TextOrigin
import app.entity.TextOriginCache
import app.entity.UserInfo
import app.entity.WidgetAction
import app.entity.WidgetActionMap
import app.entity.WidgetImage
import app.entity.CarouselWidgetEntity
import app.widget.db.ActionDao
import app.widget.db.CarouselWidgetDao
import app.widget.db.ElementBackgroundDao
import app.widget.db.ElementWidgetDao
import app.widget.db.FakeIconWidgetDao
import app.widget.db.GifWidgetDao
import app.widget.db.ImageDao
import app.widget.db.ImageWidgetDao
import app.widget.db.ImageWidgetMapDao
import app.widget.db.MultiBlockWidgetDao
import app.widget.db.PictureElementDao
import app.widget.db.PopupDao
import app.widget.db.ProgressElementDao
import app.widget.db.PromotionDao
import app.widget.db.ShapeElementDao
import app.widget.db.TextElementDao
import app.widget.db.TextOriginCacheDao
import app.widget.db.TextOriginDao
import app.widget.db.UserInfoDao
import app.widget.db.WidgetActionMapDao

/**
 * With exportSchema = false, no schema JSON is written at build time. The version must equal the
 * end version of the last migration in getMigrations, 24, or older installs have no complete
 * upgrade path.
 */
@Database(
    entities = [
        ImageWidgetEntity::class,
        GifWidgetEntity::class,
        CarouselWidgetEntity::class,
        FakeIconWidget2::class,
        MultiBlockWidgetEntity::class,
        WidgetAction::class,
        WidgetImage::class,
        ImageWidgetMapEntity::class,
        ElementWidgetEntity::class,
        PictureElement::class,
        TextElement::class,
        TextOrigin::class,
        UserInfo::class,
        TextOriginCache::class,
        Promotion::class,
        ProgressElement::class,
        WidgetActionMap::class,
        ShapeElement::class,
        ElementBackground::class,
        PopupEntity::class,
    ],
    exportSchema = false,
    version = 24
)
/**
 * Room generates the implementation of this abstract class and of each abstract DAO getter below.
 */
abstract class WidgetXDatabase : RoomDatabase() {
    abstract fun imageWidgetDao(): ImageWidgetDao
    abstract fun gifWidgetDao(): GifWidgetDao
    abstract fun fakeIconWidgetDao(): FakeIconWidgetDao
    abstract fun multiBlockWidgetDao(): MultiBlockWidgetDao
    abstract fun actionDao(): ActionDao
    abstract fun imageDao(): ImageDao
    abstract fun imageWidgetMapDao(): ImageWidgetMapDao
    abstract fun elementWidgetDao(): ElementWidgetDao
    abstract fun pictureElementDao(): PictureElementDao
    abstract fun textElementDao(): TextElementDao
    abstract fun textOriginDao(): TextOriginDao
    abstract fun userInfoDao(): UserInfoDao
    abstract fun textOriginCacheDao(): TextOriginCacheDao
    abstract fun promotionDao(): PromotionDao
    abstract fun progressElementDao(): ProgressElementDao
    abstract fun widgetActionMapDao(): WidgetActionMapDao
    abstract fun carouselWidgetDao(): CarouselWidgetDao
    abstract fun shapeElementDao(): ShapeElementDao
    abstract fun elementBackgroundDao(): ElementBackgroundDao
    abstract fun popupDao(): PopupDao

    /**
     * This callback fires once, after the next endTransaction on this instance, and is then
     * cleared. Callers must set it again for each transaction they want to observe.
     */
    var onEndTransaction: (() -> Unit)? = null

    override fun endTransaction() {
        // super runs first, so the transaction is already committed or rolled back before the
        // callback runs. The callback fires either way.
        super.endTransaction()
        onEndTransaction?.invoke()
        // Clearing the callback here stops it from running again on later transactions.
        onEndTransaction = null
    }

    companion object {
        /**
         * Holds the builder stored by initialize. The annotation silences the lint warning about a
         * static field reaching a Context, which here is the application context.
         */
        @SuppressLint("StaticFieldLeak")
        lateinit var builder: RoomDatabase.Builder<WidgetXDatabase>

        /**
         * Builds a new database from the shared builder on every call, runs the lambda with it,
         * and returns the lambda's result. use closes the scope on return or throw. builder is
         * lateinit, so calling this before initialize throws.
         */
        @JvmStatic
        inline fun <T> useDatabase(runnable: (WidgetXDatabase) -> T): T {
            return DatabaseScope(builder.build()).use {
                val result = runnable(it.database)
                result
            }
        }

        /**
         * Builds and returns a database right away without using the stored builder.
         * allowMainThreadQueries lifts Room's main-thread check, and the caller owns the returned
         * scope and is responsible for closing it.
         */
        fun createDatabase(context: Context): DatabaseScope {
            return DatabaseScope(
                Room.databaseBuilder(
                    context.applicationContext,
                    WidgetXDatabase::class.java,
                    "widgetx"
                ).run {
                    // run yields what addMigrations returns, which is the same builder, so the
                    // chained calls continue on it.
                    addMigrations(
                        *getMigrations()
                    )
                }
                    .allowMainThreadQueries()
                    .build()
            )
        }

        fun getMigrations() = arrayOf(
            Migration1To2(),
            Migration2To3(),
            Migration3To4(),
            Migration4To5(),
            Migration5To6(),
            Migration6To7(),
            Migration7To8(),
            Migration8To9(),
            Migration9To10(),
            Migration10To11(),
            Migration11To12(),
            Migration12To13(),
            Migration13To14(),
            Migration14To15(),
            Migration15To16(),
            Migration16To17(),
            Migration17To18(),
            Migration18To19(),
            Migration19To20(),
            Migration20To21(),
            Migration21To22(),
            Migration22To23(),
            Migration23To24(),
        )

        /**
         * Stores a builder configured like createDatabase's but without allowMainThreadQueries, so
         * databases from useDatabase keep Room's main-thread check. It must run before the first
         * useDatabase call, and calling it again replaces the stored builder.
         */
        @JvmStatic
        fun initialize(context: Context) {
            builder = Room.databaseBuilder(
                context.applicationContext,
                WidgetXDatabase::class.java,
                "widgetx"
            ).run {
                addMigrations(
                    *getMigrations()
                )
            }
        }
    }
}
