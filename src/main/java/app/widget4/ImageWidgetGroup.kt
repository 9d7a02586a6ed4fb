/*
 * Pairs one image with the list of wrapped widgets grouped under it.
 */
package app.widget4

import app.entity.WidgetImage

class ImageWidgetGroup(val image: WidgetImage, val widgets: List<WidgetWrapper<*>>) {
}
