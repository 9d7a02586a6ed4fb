/*
 * Full-screen list of open-source libraries with their licenses, shown in a RecyclerView whose
 * rows open the library's URL in a browser when tapped. The list is built lazily on its first
 * access in setupViews. The toolbar's back arrow and the system back press both remove the
 * fragment through removeSelf.
 */
package me.sysavan.widgetx.ui.drawer

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import app.adapter.OpenSourceAdapter
import app.ui.BackPressHandler
import me.sysavan.base.BaseFragment
import me.sysavan.base.adapter.RecyclerAdapter
import me.sysavan.base.databinding.FragmentListSimpleBinding
import me.sysavan.widgetx.R
import me.sysavan.widgetx.ui.common.CommonActivity
import app.model.OpenSource
import app.layout.LayoutManagers

class OpenSourceFragment : BaseFragment<CommonActivity, FragmentListSimpleBinding>(),
    BackPressHandler {

    companion object {
        /**
         * Creates the fragment with an empty arguments bundle.
         */
        fun createInstance(): OpenSourceFragment {
            val args = Bundle()
            val fragment = OpenSourceFragment()
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Built once on first use; each entry holds a name, a license and a project URL, and the rows
     * appear in this order.
     */
    private val libraries: ArrayList<OpenSource> by lazy {
        arrayListOf(
            OpenSource(
                "Android", "Apache 2.0 license",
                "https://source.android.com/"
            ),
            OpenSource(
                "Gson", "Apache 2.0 license",
                "https://github.com/google/gson"
            ),
            OpenSource(
                "Matisse", "Apache 2.0 license",
                "https://github.com/zhihu/Matisse"
            ),
            OpenSource(
                "android-image-cropper", "Apache 2.0 license",
                "https://github.com/ArthurHub/Android-Image-Cropper"
            ),
            OpenSource(
                "android-gif-drawable", "MIT License",
                "https://github.com/koral--/android-gif-drawable"
            ),
            OpenSource(
                "PhotoView", "Apache 2.0 license",
                "https://github.com/chrisbanes/PhotoView"
            ),
            OpenSource(
                "OkHttp", "Apache 2.0 license",
                "https://github.com/square/okhttp"
            ),
            OpenSource(
                "Retrofit", "Apache 2.0 license",
                "https://github.com/square/retrofit"
            ),
            OpenSource(
                "CircleImageView", "Apache 2.0 license",
                "https://github.com/hdodenhof/CircleImageView"
            ),
            OpenSource(
                "Retrofit", "Apache 2.0 license",
                "https://github.com/square/retrofit"
            ),
            OpenSource(
                "Stetho", "MIT license",
                "https://github.com/facebook/stetho"
            ),
            OpenSource(
                "ColorPickerPreference", "Apache 2.0 license",
                "https://github.com/skydoves/ColorPickerPreference"
            ),
        )
    }

    /**
     * Removes this fragment and returns true on every call.
     */
    override fun onBackPressed(): Boolean {
        removeSelf()
        return true
    }

    override fun setupViews(savedInstanceState: Bundle?) {
        binding.toolbar.setTitle(R.string.open_source)
        binding.toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        binding.toolbar.setNavigationOnClickListener { removeSelf() }
        // The floating action button from the shared list layout is hidden on this screen.
        binding.fab.hide()
        with(binding.recyclerView) {
            layoutManager = LayoutManagers.newVerticalLinear(requireContext())
            // RecyclerAdapter holds the list. The registered OpenSourceAdapter gets a click
            // callback whose argument is the tapped OpenSource, and that entry's url opens in a
            // new task.
            adapter = RecyclerAdapter(libraries).apply {
                register(OpenSourceAdapter {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(it.url))
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(intent)
                })
            }
        }
    }

    /**
     * Layout with the toolbar, recycler view and fab used in setupViews.
     */
    override fun getLayoutId(): Int {
        return R.layout.fragment_list_simple
    }

}
