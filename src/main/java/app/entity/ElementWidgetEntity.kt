/*
 * Models a widget as a Room row of layout and state fields plus five element lists that Room
 * ignores and callers fill separately. clearCopy builds an unsaved duplicate: it clears ids,
 * widget links and the app widget binding, sets new creation times, and gives every picture or
 * background image without an imageKey its own copied file. The Parcel constructor and
 * writeToParcel handle the constructor fields in one shared order, so both must change together,
 * and the element lists never travel through a parcel. getElements merges the four content lists
 * by index, and getElementsWithBackground appends the backgrounds after them.
 */
package app.entity

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import app.media.FieldMarker
import app.util.FileStore
import app.util.booleanToInt
import app.util.toArrayList
import java.io.File
import java.util.UUID

@Entity
data class ElementWidgetEntity @JvmOverloads constructor(
    @PrimaryKey @FieldMarker
    var id: Long? = null,
    @FieldMarker var appWidgetId: Int? = null,
    var offsetX: Float = 0f,
    var offsetY: Float = 0f,
    var width: Int = 1080,
    var height: Int = 720,
    var variables: String? = null,
    // padding
    var paddingStart: Int? = 0,
    var paddingEnd: Int? = 0,
    var paddingTop: Int? = 0,
    var paddingBottom: Int? = 0,
    var action: String? = null,
    @FieldMarker var widgetWidth: Int? = -1,
    @FieldMarker var widgetHeight: Int? = -1,
    @FieldMarker var optionWidth: Int? = -1,
    @FieldMarker var optionHeight: Int? = -1,
    var temp: Int = 0, // 是否临时创建的
    var ready: Int? = 0, // 是否准备好
    var background: Int? = 0, // 背景类型
    var autoSize: Int? = 1, // 是否自适应
    var createTime: Long? = null,
    var modifyTime: Long? = null,
    @FieldMarker var deleted: Int? = booleanToInt(false)

) : Parcelable {

    /**
     * Not a column, and outside the constructor, so Room loads, copy() and parceling all leave
     * these lists empty; only clearCopy carries them over, by hand.
     */
    @Ignore
    var textElements: ArrayList<TextElement> = ArrayList()

    @Ignore
    var pictureElements: ArrayList<PictureElement> = ArrayList()

    @Ignore
    var progressElements: ArrayList<ProgressElement> = ArrayList()

    @Ignore
    var simpleShapeElements: ArrayList<ShapeElement> = ArrayList()

    @Ignore
    var elementBackgrounds: ArrayList<ElementBackground> = ArrayList()

    // 复制为新的组件：清除id，元素一并复制，没有imageKey的图片复制为新文件
    fun clearCopy(context: Context): ElementWidgetEntity? {
        // copy() keeps every other constructor field, including sizes, modifyTime and deleted,
        // while the element lists start empty and are filled in the also block below.
        return copy(
            id = null,
            temp = booleanToInt(false),
            appWidgetId = null,
            createTime = System.currentTimeMillis()
        ).also { widget ->
            textElements.map {
                // Clearing id and widgetId detaches each copy from the source rows and from the
                // source widget.
                it.copy(
                    id = null,
                    widgetId = null,
                    createTime = System.currentTimeMillis()
                )
            }.toArrayList().also { widget.textElements = it }

            pictureElements.map {
                // The source element's image is copied and assigned to the copy, so the two never
                // share one image object.
                it.copy(id = null, widgetId = null, createTime = System.currentTimeMillis()).also { copy ->
                    it.image?.also { image ->
                        val path =
                            if (image.imageKey == null) File(FileStore.getImageDir(context), "${System.currentTimeMillis()}_${UUID.randomUUID()}")
                                .also { target ->
                                    File(image.path.toString()).copyTo(target, false)
                                } else null
                        // When imageKey is set, path stays null here and only the key is carried
                        // over.
                        copy.image = image.copy(
                            id = null, path = path?.path, imageKey = image.imageKey,
                            createTime = System.currentTimeMillis()
                        )
                    }
                }

            }.toArrayList().also { widget.pictureElements = it }

            progressElements.map {
                it.copy(id = null, widgetId = null, createTime = System.currentTimeMillis())
            }.toArrayList().also { widget.progressElements = it }

            simpleShapeElements.map {
                it.copy(id = null, widgetId = null, createTime = System.currentTimeMillis())
            }.toArrayList().also { widget.simpleShapeElements = it }

            // Background images follow the same rule as picture images: a file copy when imageKey
            // is null, otherwise the key alone.
            elementBackgrounds.map {
                it.copy(
                    id = null, widgetId = null, createTime = System.currentTimeMillis()
                ).also { copy ->

                    it.image?.also { image ->

                        val path =
                            if (image.imageKey == null) File(FileStore.getImageDir(context), "${System.currentTimeMillis()}_${UUID.randomUUID()}")
                                .also { target ->
                                    File(image.path.toString()).copyTo(target, false)
                                } else null
                        copy.image = image.copy(
                            id = null, path = path?.path, imageKey = image.imageKey,
                            createTime = System.currentTimeMillis()
                        )
                    }

                }
            }.toArrayList().also { widget.elementBackgrounds = it }

        }
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Nullable fields go through
     * readValue so that null survives the trip, while width, height and temp use plain readInt.
     */
    constructor(parcel: Parcel) : this(
        parcel.readValue(Long::class.java.classLoader) as? Long,
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readFloat(),
        parcel.readFloat(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readString(),
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readString(),
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readInt(),
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readValue(Long::class.java.classLoader) as? Long,
        parcel.readValue(Long::class.java.classLoader) as? Long,
        parcel.readValue(Int::class.java.classLoader) as? Int
    )

    /**
     * Maps null to -1, the same value as the field's default.
     */
    fun widgetWidthNonNull(): Int {
        return widgetWidth ?: -1
    }

    fun widgetHeightNonNull(): Int {
        return widgetHeight ?: -1
    }

    /**
     * A missing or non-positive widgetWidth falls back to width, and the result is never below
     * 200. For example, widgetWidth -1 with width 150 gives 200, and widgetWidth 500 gives 500.
     */
    fun getBackgroundWidth(): Int {
        return (widgetWidth?.takeIf { it > 0 } ?: width).coerceAtLeast(200)
    }

    /**
     * Same rule as getBackgroundWidth, applied to widgetHeight and height.
     */
    fun getBackgroundHeight(): Int {
        return (widgetHeight?.takeIf { it > 0 } ?: height).coerceAtLeast(200)
    }

    /**
     * sortedWith is stable, so elements with equal index() keep the order text, picture, progress,
     * shape.
     */
    fun getElements(): List<Element2> =
        (textElements + pictureElements + progressElements + simpleShapeElements)
            .sortedWith(compareBy<Element2> { it.index() })

    /**
     * Backgrounds are not sorted and always come after every content element.
     */
    fun getElementsWithBackground(): List<Element2> = getElements() + elementBackgrounds

    /**
     * Field order must stay in step with the Parcel constructor, or values land in the wrong
     * parameters.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(id)
        parcel.writeValue(appWidgetId)
        parcel.writeFloat(offsetX)
        parcel.writeFloat(offsetY)
        parcel.writeInt(width)
        parcel.writeInt(height)
        parcel.writeString(variables)
        parcel.writeValue(paddingStart)
        parcel.writeValue(paddingEnd)
        parcel.writeValue(paddingTop)
        parcel.writeValue(paddingBottom)
        parcel.writeString(action)
        parcel.writeValue(widgetWidth)
        parcel.writeValue(widgetHeight)
        parcel.writeValue(optionWidth)
        parcel.writeValue(optionHeight)
        parcel.writeInt(temp)
        parcel.writeValue(ready)
        parcel.writeValue(background)
        parcel.writeValue(autoSize)
        parcel.writeValue(createTime)
        parcel.writeValue(modifyTime)
        parcel.writeValue(deleted)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Naming the companion CREATOR exposes it as the static CREATOR field that Parcelable
     * requires.
     */
    companion object CREATOR : Parcelable.Creator<ElementWidgetEntity> {
        override fun createFromParcel(parcel: Parcel): ElementWidgetEntity {
            return ElementWidgetEntity(parcel)
        }

        /**
         * Returns an array of nulls for the platform to fill.
         */
        override fun newArray(size: Int): Array<ElementWidgetEntity?> {
            return arrayOfNulls(size)
        }
    }
}
