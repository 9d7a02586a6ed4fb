/*
 * Binds a list of ImageProperty entries to list rows, each showing an image and a title. Rows are
 * recycled through a holder kept in the view's tag, so a layout is inflated only when no
 * convertView is passed in. Every bind reapplies the item's settings plus the shared textSize and
 * textColor.
 */
package app.adapters

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import app.io.ImageLoader
import app.model.ImageProperty
import app.util.toAlphaFloat
import app.util.isOne
import me.sysavan.widgetx.R
import me.sysavan.widgetx.view.WidgetImageView

/**
 * images is a var, and getCount and getView read it on each call, so an assigned list is picked up
 * the next time the adapter view asks for rows.
 */
class CarouselPreviewAdapter(var images: List<ImageProperty>) : BaseAdapter() {
    /**
     * Passed through the TextView textSize property, so it is in scaled sp units, and it applies
     * to every row.
     */
    var textSize = 14
    var textColor = Color.DKGRAY

    override fun getItem(position: Int): ImageProperty = images[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getCount(): Int {
        return images.size
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val holder: CarouselViewHolder
        if (convertView == null) {
            // parent is asserted non-null here, so a call with neither a parent nor a convertView
            // throws.
            val rootView = LayoutInflater.from(parent!!.context).inflate(R.layout.layout_single_widget_image_withtitle, parent, false)
            rootView.tag = CarouselViewHolder(rootView)
            holder = rootView.tag as CarouselViewHolder
        } else {
            holder = convertView.tag as CarouselViewHolder
        }

        val imageProperty = images[position]

        // 加载图片
        ImageLoader.loadUriResizedDefault(holder.image, imageProperty.uri, 500, 500)
        // Every visual property is set on each bind, because a recycled row still holds the
        // previous item's values.
        holder.image.radius = imageProperty.radius
        holder.image.degrees = imageProperty.rotation
        holder.image.circle = imageProperty.isCircle.isOne()
        holder.image.alpha = imageProperty.alpha.toAlphaFloat()
        holder.title.text = imageProperty.title
        holder.title.textSize = textSize.toFloat()
        holder.title.setTextColor(textColor)

        return holder.rootView
    }

    internal class CarouselViewHolder(val rootView: View) {
        val image: WidgetImageView = rootView.findViewById(R.id.iv)!!
        val title: TextView = rootView.findViewById(R.id.tv)!!
    }
}
