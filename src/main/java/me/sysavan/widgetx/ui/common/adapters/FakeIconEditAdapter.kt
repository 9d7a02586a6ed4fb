/*
 * Builds an editing list for a FakeIconWidget2 with rows for image size, font size, image top,
 * text top and text color. Each row is backed by a ValueHolder seeded from the widget at
 * construction. onBindViewHolder picks a bind method by the row's type, and that method wires
 * either a ProgressPanel slider or a color picker. The listener writes each new value into both
 * the ValueHolder and the widget, then invokes callback so the caller can refresh. Slider commits
 * call notifyDataSetChanged, which rebinds every row from the ValueHolders rather than from the
 * widget.
 */
package me.sysavan.widgetx.ui.common.adapters

import android.net.Uri
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import app.widget.dialog.DialogHelper
import app.entity.FakeIconWidget2
import app.io.dpToPx
import app.io.ImageLoader.loadUri
import me.sysavan.widgetx.R
import me.sysavan.widgetx.ui.common.viewholder.FakeIconTextColorViewHolder
import me.sysavan.widgetx.ui.common.viewholder.FakeIconViewHolder
import me.sysavan.widgetx.ui.common.viewholder.TitleProgressViewHolder
import app.progresspanel.ProgressPanel
import app.util.argbToHex
import app.util.inflateBinding
import app.util.toFileUri

/**
 * 用于设置偶图标尺寸，标题大小，标题颜色的适配器
 */
class FakeIconEditAdapter(
    val fragmentManager: FragmentManager,
    val widget: FakeIconWidget2,
    val callback: () -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Row type ids returned by getItemViewType; the order of the models list, not these numbers,
     * sets the order of rows on screen.
     */
    companion object {
        const val TYPE_ICON = 0
        const val TYPE_WIDTH = 1
        const val TYPE_FONT_SIZE = 2
        const val TYPE_TEXT_COLOR = 3
        const val TYPE_IMAGE_TOP = 4
        const val TYPE_TEXT_TOP = 5
    }

    /**
     * Mutable box so a listener can update a row's current value in place; models keeps the same
     * box, so a rebind shows the latest edit rather than the widget's value at construction.
     */
    class ValueHolder<T>(var value: T)

    /**
     * Fixed rows in display order: width, font size, image top, text top, text color; each pair's
     * first is the view type and the list is never changed, so the adapter always has five rows.
     */
    private val models: ArrayList<Pair<Int, ValueHolder<*>>> = arrayListOf(
        TYPE_WIDTH to ValueHolder(widget.width),
        TYPE_FONT_SIZE to ValueHolder(widget.fontSize),
        TYPE_IMAGE_TOP to ValueHolder(widget.imagePaddingTop),
        TYPE_TEXT_TOP to ValueHolder(widget.textPaddingTop),
        TYPE_TEXT_COLOR to ValueHolder(widget.textColor)
    )

    override fun getItemViewType(position: Int): Int {
        return models[position].first
    }

    /**
     * The four slider types share one layout and holder class; any type not listed falls back to
     * the icon row.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TYPE_ICON -> FakeIconViewHolder(
                parent.inflateBinding(R.layout.recycler_item_fake_icon)
            )
            TYPE_WIDTH -> TitleProgressViewHolder(
                parent.inflateBinding(R.layout.layout_progress_panel)
            )
            TYPE_FONT_SIZE -> TitleProgressViewHolder(
                parent.inflateBinding(R.layout.layout_progress_panel)
            )
            TYPE_IMAGE_TOP -> TitleProgressViewHolder(
                parent.inflateBinding(R.layout.layout_progress_panel)
            )
            TYPE_TEXT_TOP -> TitleProgressViewHolder(
                parent.inflateBinding(R.layout.layout_progress_panel)
            )
            TYPE_TEXT_COLOR -> FakeIconTextColorViewHolder(
                parent.inflateBinding(R.layout.recycler_item_fake_icon_text_color)
            )
            else -> FakeIconViewHolder(
                parent.inflateBinding(R.layout.recycler_item_fake_icon)
            )
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val model = models[position]
        // The cast is unchecked and erased at run time, so it only lets the bind methods read and
        // write value as Int without a per-type cast.
        @Suppress("UNCHECKED_CAST")
        model as Pair<Int, ValueHolder<Int>>
        when (model.first) {
            TYPE_ICON -> {
                // Each branch checks the holder class before binding, so a holder of the wrong
                // kind is left unbound instead of throwing.
                if (holder is FakeIconViewHolder) {
                    holder.binding.title.text = widget.title
                    val uri = Uri.parse(widget.image?.path.toFileUri())
                    loadUri(holder.binding.iv, uri)
                }
            }
            TYPE_WIDTH -> {
                if (holder is TitleProgressViewHolder) {
                    bindWidthPanel(model, holder)
                }
            }
            TYPE_FONT_SIZE -> {
                if (holder is TitleProgressViewHolder) {
                    bindFontSizePanel(model, holder)
                }
            }
            TYPE_IMAGE_TOP -> {
                if (holder is TitleProgressViewHolder) {
                    bindImageTopPanel(model, holder)
                }
            }
            TYPE_TEXT_TOP -> {
                if (holder is TitleProgressViewHolder) {
                    bindTextTopPanel(model, holder)
                }
            }
            TYPE_TEXT_COLOR -> {
                if (holder is FakeIconTextColorViewHolder) {
                    bindTextColor(model, holder)
                }
            }
        }
    }

    fun bindTextColor(
        model: Pair<Int, ValueHolder<Int>>,
        holder: FakeIconTextColorViewHolder
    ) {
        val value = model.second.value
        val resources = holder.itemView.resources
        // Shows the stored color as hex text with a leading #.
        holder.binding.viewColor.text = value.argbToHex("#")
        // The whole row opens the picker; the chosen color goes to widget.textColor and the
        // holder, then callback runs, with no list rebind here, unlike the slider rows.
        holder.binding.colorRoot.setOnClickListener {
            DialogHelper.showColorPicker(
                fragmentManager,
                holder.binding.viewColor,
                resources.getString(R.string.choose_font_color)
            ) {
                widget.textColor = it
                model.second.value = it
                callback()
            }
        }
    }

    fun bindTextTopPanel(
        model: Pair<Int, ValueHolder<Int>>,
        holder: TitleProgressViewHolder
    ) {
        val value = model.second.value
        // Adds a slider item keyed property_text_top that starts at the held value; the last
        // argument is 24 dp converted to pixels for the current screen density.
        holder.binding.layoutPanel.addItemFromResource(
            "property_text_top",
            R.string.text_top_colon,
            value,
            dpToPx(24, holder.itemView.resources)
        ).addChangeListener(object : ProgressPanel.ValueChangeListener {
            // Fires on every change, so the widget and callback follow the slider live rather than
            // only on release.
            override fun onValueChanged(value: Int, key: String?, fromUser: Boolean) {
                model.second.value = value
                widget.textPaddingTop = value
                callback.invoke()
            }
        })
        // On commit the whole list rebinds, so every row redraws from its ValueHolder.
        holder.binding.layoutPanel.controller.addCommitListener(object : ProgressPanel.ValueCommitListener {
            override fun onValueCommitted(value: Int, key: String?, fromUser: Boolean) {
                notifyDataSetChanged()
            }
        })
    }

    fun bindImageTopPanel(
        model: Pair<Int, ValueHolder<Int>>,
        holder: TitleProgressViewHolder
    ) {
        val value = model.second.value
        // Same shape as the text-top row, but keyed property_image_top and writing
        // imagePaddingTop.
        holder.binding.layoutPanel.addItemFromResource(
            "property_image_top",
            R.string.image_top_colon,
            value,
            dpToPx(24, holder.itemView.resources)
        ).addChangeListener(object : ProgressPanel.ValueChangeListener {
            override fun onValueChanged(value: Int, key: String?, fromUser: Boolean) {
                model.second.value = value
                widget.imagePaddingTop = value
                callback.invoke()
            }
        })
        holder.binding.layoutPanel.controller.addCommitListener(object : ProgressPanel.ValueCommitListener {
            override fun onValueCommitted(value: Int, key: String?, fromUser: Boolean) {
                notifyDataSetChanged()
            }
        })
    }

    fun bindFontSizePanel(
        model: Pair<Int, ValueHolder<Int>>,
        holder: TitleProgressViewHolder
    ) {
        val value = model.second.value
        // Passes the raw numbers 34 and 5 to the panel, with no dp conversion, unlike the padding
        // rows.
        holder.binding.layoutPanel.addItemFromResource(
            "property_fake_text_size",
            R.string.text_size_colon,
            value,
            34, 5
        ).addChangeListener(object : ProgressPanel.ValueChangeListener {
            override fun onValueChanged(value: Int, key: String?, fromUser: Boolean) {
                model.second.value = value
                widget.fontSize = value
                callback.invoke()
            }
        })
        holder.binding.layoutPanel.controller.addCommitListener(object : ProgressPanel.ValueCommitListener {
            override fun onValueCommitted(value: Int, key: String?, fromUser: Boolean) {
                notifyDataSetChanged()
            }
        })
    }

    fun bindWidthPanel(
        model: Pair<Int, ValueHolder<Int>>,
        holder: TitleProgressViewHolder
    ) {
        val value = model.second.value
        // Keyed property_fake_image_size; the raw numbers 128 and 10 go to the panel unconverted.
        holder.binding.layoutPanel.addItemFromResource(
            "property_fake_image_size",
            R.string.image_size_colon,
            value,
            128, 10
        ).addChangeListener(object : ProgressPanel.ValueChangeListener {
            override fun onValueChanged(value: Int, key: String?, fromUser: Boolean) {
                model.second.value = value
                // Width and height get the same value, so a slider at 64 sets both to 64 and the
                // icon stays square.
                widget.width = value
                widget.height = value
                callback.invoke()
            }
        })
        holder.binding.layoutPanel.controller.addCommitListener(object : ProgressPanel.ValueCommitListener {
            override fun onValueCommitted(value: Int, key: String?, fromUser: Boolean) {
                notifyDataSetChanged()
            }
        })
    }

    override fun getItemCount(): Int = models.size
}
