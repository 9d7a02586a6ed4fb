/*
 * Lists fake-icon widgets in the shared image-widget row, using the widget's image path as the
 * preview. Each row also shows a home button. That button first brings up the launcher's home
 * screen, then opens the adjust screen for the widget.
 */
package app.adapter

import android.content.Intent
import android.widget.ImageView
import androidx.core.view.ViewCompat
import app.io.ImageLoader
import app.util.toFileUri
import app.view.visible
import app.widget4.FakeIconWidgetWrapper
import me.sysavan.widgetx.R
import me.sysavan.widgetx.databinding.RecyclerItemImageWidgetBinding
import me.sysavan.widgetx.widget.fakeicon.FakeIconWidgetAdjustActivity

class FakeIconAdapter(
    val onClick: (FakeIconWidgetWrapper, Int, ImageView) -> Unit,
) :
    ImageWidgetAdapter2<FakeIconWidgetWrapper>() {
    override fun getItemClass(): Class<FakeIconWidgetWrapper> = FakeIconWidgetWrapper::class.java

    override fun bind(
        binding: RecyclerItemImageWidgetBinding,
        position: Int,
        model: FakeIconWidgetWrapper
    ) {
        super.bind(binding, position, model)
        val widget = model.fakeIconWidgetEntity
        ViewCompat.setTransitionName(binding.ivPreview, widget.appWidgetId.toString())
        ImageLoader.loadUri(binding.ivPreview, widget.image?.path.toFileUri())
        // A null title falls back to the widget id as the label.
        val label = widget.title ?: widget.appWidgetId
        val context = binding.root.context
        binding.tvTitle.text = "${context.getString(R.string.fake_icon)} $label"
        binding.root.setOnClickListener { onClick(model, position, binding.ivPreview) }
        // visible() is called on every bind, so recycled rows never keep the button hidden.
        binding.ibHome.visible()
        // Go to the home screen first, then open the adjust page
        binding.ibHome.setOnClickListener {
            // ACTION_MAIN with CATEGORY_HOME starts the home screen. FLAG_ACTIVITY_NEW_TASK lets
            // the start work even when the context is not an Activity.
            val intent = Intent(Intent.ACTION_MAIN)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            intent.addCategory(Intent.CATEGORY_HOME)
            context.startActivity(intent)
            // Posting to the view's queue runs the adjust start after this click handler returns,
            // so the home request goes out first.
            binding.root.post {
                // When appWidgetId is null, return@post leaves the block and no adjust screen
                // opens.
                FakeIconWidgetAdjustActivity.start(context, widget.appWidgetId ?: return@post)
            }
        }
    }
}
