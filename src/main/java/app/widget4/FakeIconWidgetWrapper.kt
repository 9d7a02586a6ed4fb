/*
 * Adapts a FakeIconWidget2 with a single image property to WidgetWrapper, and accept hands it to
 * the visitor's handleFakeIcon.
 */
package app.widget4

import app.entity.FakeIconWidget2
import app.entity.WidgetImage
import app.widget2.WidgetEntityHandler

class FakeIconWidgetWrapper(val fakeIconWidgetEntity: FakeIconWidget2):WidgetWrapper<FakeIconWidget2>() {
    override fun containsImage(image: WidgetImage): Boolean {
        // Compares by id only, so two WidgetImage objects with equal ids count as the same image.
        return fakeIconWidgetEntity.image?.id == image.id
    }

    override fun getCreateTime(): Long {
        return fakeIconWidgetEntity.createTime?:System.currentTimeMillis()
    }

    override fun getModifyTime(): Long {
        return fakeIconWidgetEntity.modifyTime?:System.currentTimeMillis()
    }

    override val entity: FakeIconWidget2 get() {
        return fakeIconWidgetEntity
    }

    override fun accept(visitor: WidgetEntityHandler) {
        visitor.handleFakeIcon(fakeIconWidgetEntity)
    }
}
