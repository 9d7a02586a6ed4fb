/*
 * Edits or creates a TextOrigin and previews the cached text for it. onPrepare fixes the shared
 * textOrigin first: it comes from the fragment argument, or is a blank instance whose null id
 * marks add mode. setupViews fills the form from it and wires save and delete. setupListeners
 * loads or refreshes the cache page off the main thread. save and delete write through
 * TextOriginDao in SimpleAsync and then finish the host activity with result -1.
 */
package me.sysavan.widgetx.ui.resource

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.webkit.URLUtil
import android.widget.EditText
import androidx.core.view.isInvisible
import app.entity.TextOrigin
import app.net.DownloadException
import app.util.TextOriginLoader
import app.util.error
import app.util.formatRelativeTime
import app.util.isOne
import app.view.gone
import app.view.visible
import app.widget3.TextOriginDao
import async.SimpleAsync
import me.sysavan.base.BaseFragment
import me.sysavan.base.common.CommonDialogFragment
import me.sysavan.widgetx.R
import me.sysavan.widgetx.databinding.FragmentTextOriginBinding
import com.google.gson.JsonParseException

class TextOriginFragment : BaseFragment<TextOriginActivity, FragmentTextOriginBinding>() {
    private lateinit var textOrigin: TextOrigin

    override fun onPrepare(savedInstanceState: Bundle?) {
        super.onPrepare(savedInstanceState)
        // With no argument, a fresh TextOrigin is used, so id stays null and the screen runs in
        // add mode (add title, no delete button, no preview load).
        textOrigin = getArgument(TEXT_ORIGIN_KEY) ?: TextOrigin()
    }

    override fun setupViews(savedInstanceState: Bundle?) = binding.run {
        toolbar.setTitle(
            if (textOrigin.id == null)
                R.string.add_text_origin
            else
                R.string.text_origin
        )
        toolbar.setNavigationOnClickListener {
            hostActivity.finish()
        }
        ibConfirm.setOnClickListener {
            save()
        }
        if (textOrigin.id != null) {
            tietTitle.setText(textOrigin.title)
            tietUrl.setText(textOrigin.url)
            tietContent.setText(textOrigin.content)
            tietAuthor.setText(textOrigin.author)
        }
        // The website is the origin's own field, not the edited url, so it shows even in add mode
        // if the default instance has one.
        val website = textOrigin.website
        if (website.isNullOrBlank()) {
            tvWebsite.gone()
        } else {
            tvWebsite.visible()
            val preview = getString(R.string.text_origin_website_message, website)
            val spannableString = SpannableStringBuilder(preview)
            // The blue span covers only the first occurrence of the website inside the formatted
            // message, while the click listener covers the whole TextView.
            val start = spannableString.indexOf(website)
            spannableString.setSpan(
                ForegroundColorSpan(Color.BLUE),
                start,
                start + website.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            tvWebsite.text = spannableString
            tvWebsite.setOnClickListener {
                openUrl(website)
            }
        }
        // The interval is always prefilled, including for new origins, where it is the value the
        // blank TextOrigin carries.
        tietInterval.setText(textOrigin.interval.toString())
        if (textOrigin.id != null) {
            btnDelete.visible()
            btnDelete.setOnClickListener {
                // Deletion runs only from the dialog's positive button; cancel just dismisses.
                CommonDialogFragment.newInstance().apply {
                    setMessage(this@TextOriginFragment.getString(R.string.delete_text_origin_message))
                    setPositiveText(this@TextOriginFragment.getString(R.string.confirm))
                    setNegativeText(this@TextOriginFragment.getString(R.string.cancel))
                    setPositiveListener { _, _ ->
                        delete()
                    }
                    show(this@TextOriginFragment.hostActivity.supportFragmentManager, null)
                }
            }
        }
    }

    /**
     * Checks title, then url, then content, stopping at the first empty one, so only one field
     * error shows at a time; author and interval may be empty.
     */
    fun save() {
        binding.run {
            if (tietTitle.text.isNullOrEmpty()) {
                return showFieldError(tietTitle, getString(R.string.name_cannt_be_empty))
            }
            if (tietUrl.text.isNullOrEmpty()) {
                return showFieldError(tietUrl, getString(R.string.url_cannt_be_empty))
            }
            if (tietContent.text.isNullOrEmpty()) {
                return showFieldError(tietContent, getString(R.string.content_field_cannt_be_empty))
            }
            textOrigin.apply {
                title = tietTitle.text.toString().trim()
                url = tietUrl.text.toString().trim().run {
                    if (URLUtil.isHttpUrl(this) || URLUtil.isHttpsUrl(this)) {
                        this
                    } else {
                        "https://$this"
                    }
                }
                setRule(tietContent.text.toString().trim(), tietAuthor.text.toString().trim())
                // Every save sets version back to 1, whatever it was before.
                version = 1
                // Text that is not an integer, or empty, is stored as 0.
                interval = tietInterval.text.toString().toIntOrNull() ?: 0
                modifyTime = System.currentTimeMillis()
                // createTime is set only when the origin has no id yet, so edits keep the first
                // creation time while modifyTime moves on each save.
                if (id == null) {
                    createTime = System.currentTimeMillis()
                }
            }
            showProgress(getString(R.string.progressing))
            SimpleAsync(hostActivity) {
                TextOriginDao().saveTextOrigin(textOrigin)
            }.postResultSafely {
                dismissProgress()
                // -1 is Activity.RESULT_OK, which lets the caller tell that the list changed.
                hostActivity.setResult(-1)
                hostActivity.finish()
            }.setErrorHandler {
                showToast(it.message ?: getString(R.string.unknown_error))
            }
        }
    }

    fun delete() {
        // If the fragment is already detached, there is no context, so nothing is deleted.
        val context = context ?: return
        SimpleAsync(context) { TextOriginDao().deleteTextOrigin(textOrigin) }
            .postResultSafely {
                hostActivity.setResult(-1)
                hostActivity.finish()
            }.setErrorHandler {
                showToast(it.message.toString())
            }
    }

    fun openUrl(url: String?) {
        if (url == null) return
        try {
            // NEW_TASK lets the browser open as its own task; any failure, such as no app handling
            // the URI, is logged through error instead of crashing.
            val viewIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(viewIntent)
        } catch (e: Exception) {
            error(e.message, e)
        }
    }

    /**
     * The error is cleared 2000 ms later by a runnable posted on the same view.
     */
    fun showFieldError(editText: EditText, error: String) {
        editText.error = error
        editText.postDelayed({
            editText.error = null
        }, 2000)
    }

    @SuppressLint("SetTextI18n")
    override fun setupListeners(savedInstanceState: Bundle?) {
        super.setupListeners(savedInstanceState)
        // The background block returns the cache entry to show, or null when the origin has no id
        // yet.
        SimpleAsync(requireContext()) {
            val id = textOrigin.id ?: return@SimpleAsync null
            val textOriginDao = TextOriginDao()
            // a cache entry that was already used counts as missing
            val textOriginCache = textOriginDao.getTextOriginCachePage(id)
                .firstOrNull()
                .takeUnless { it?.used.isOne }
            // fetch again when there is no unused entry or it is older than a day
            val needCache = textOriginCache == null ||
                    textOriginCache.used.isOne ||
                    (textOriginCache.createTime ?: 0L) < System.currentTimeMillis() - 24 * 3600 * 1000
            // Even when a fetch runs, an existing stale but unused entry is still the one
            // returned; the page is read back after fetching only when there was no entry.
            if (needCache) {
                TextOriginLoader.fetchTextOrigin(textOriginDao, textOrigin)
            }
            textOriginCache ?: textOriginDao.getTextOriginCachePage(id).firstOrNull()
        }.postResultSafely {
            context ?: return@postResultSafely
            binding.tvTitle.text = it!!.content
            // A missing author falls back to the cache entry's creation time as relative text.
            val author = it.author ?: formatRelativeTime(it.createTime)
            binding.tvAuthor.text = "— $author"
            // INVISIBLE rather than GONE keeps the author row's space in the layout.
            binding.tvAuthor.isInvisible = author.isNullOrBlank()
            binding.btnAllText.visible()
            binding.btnAllText.setOnClickListener {
                AllTextFragment.newInstance(textOrigin).show(childFragmentManager, null)
            }
        }.setErrorHandler {
            // Results that arrive after detaching are dropped; only download and parse failures
            // produce a toast, and other errors are ignored.
            context ?: return@setErrorHandler
            when (it) {
                is DownloadException -> {
                    val error = getString(R.string.load_text_error, it.url, it.message)
                    showToast(error)
                }

                is JsonParseException -> {
                    val error = getString(R.string.parse_text_error, it.message)
                    showToast(error)
                }
            }
        }
    }


    companion object {
        const val TEXT_ORIGIN_KEY = "text_origin"

        @JvmStatic
        fun newInstance() = TextOriginFragment()

        @JvmStatic
        fun newInstance(textOrigin: TextOrigin): TextOriginFragment {
            val fragment = TextOriginFragment()
            fragment.arguments = Bundle().apply {
                putParcelable(TEXT_ORIGIN_KEY, textOrigin)
            }
            return fragment
        }
    }

    override fun getLayoutId(): Int = R.layout.fragment_text_origin
}
