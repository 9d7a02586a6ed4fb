/*
 * A base fragment that inflates a data-binding layout, keeps a typed reference to its host
 * activity and runs a fixed setup sequence. onAttach stores the host, onCreate registers a back
 * callback with it, onCreateView inflates the layout from getLayoutId, and onActivityCreated calls
 * onPrepare, setupViews and setupListeners in that order. onLazyInit runs on the first resume,
 * guarded by the initialized flag. Request-code callbacks are kept until onActivityResult runs
 * them once. Progress, snackbar, toast and view-cache helpers all read the stored host or binding.
 */
package me.sysavan.base

import android.app.Activity
import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Toast

import androidx.annotation.LayoutRes
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import com.google.android.material.snackbar.Snackbar

import app.ui.BackPressHandler as BackCallback

abstract class BaseFragment<H : BaseActivity, D : ViewDataBinding> : Fragment() {
    /**
     * Set after onLazyInit first runs; because it is public, setting it back to false makes the
     * next resume call onLazyInit again.
     */
    var initialized = false
    /**
     * Assigned only in onAttach and only when the context is an AppCompatActivity; reading it
     * before that throws.
     */
    lateinit var hostActivity: H
    lateinit var binding: D
    val viewBinding: D get() = binding
    /**
     * Non-null while a dialog opened by showProgress is live; dismissProgress resets it to null.
     */
    protected var progressDialog: ProgressDialog? = null
    /**
     * A subclass must change this before onActivityCreated, which is the only place it is read.
     */
    protected var consumeTouch = true

    /**
     * One callback per request code; registering the same code again replaces the earlier
     * callback.
     */
    private val resultCallbacks by lazy { SparseArray<(Boolean, Intent?) -> Unit>() }

    private fun initializeOnce() {
        if (!initialized) {
            onLazyInit()
            initialized = true
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        onPrepare(savedInstanceState)
        setupViews(savedInstanceState)
        setupListeners(savedInstanceState)
        // onActivityCreated normally runs before the fragment is resumed, so onResume usually
        // makes this call; the check covers the case where the fragment is already resumed here.
        if (this.isResumed) initializeOnce()
        if (consumeTouch) {
            // Returning true consumes every touch on the root, so touches do not reach views lying
            // beneath this fragment.
            binding.root.setOnTouchListener { _, _ -> true }
        }
    }

    fun dismissProgress() {
        progressDialog?.run {
            dismiss()
            progressDialog = null
        }
    }

    open fun onLazyInit() {}

    /**
     * Each callback is one-shot: it runs with the OK flag and then is removed, and a request code
     * with no callback is ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        resultCallbacks[requestCode]?.invoke(isResultOk(resultCode), data)
        resultCallbacks.remove(requestCode)
    }

    fun requireHostActivity(): H = hostActivity

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is AppCompatActivity) {
            hostActivity = context as H
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Depends on onAttach having already set hostActivity; otherwise this throws.
        if (this is BackCallback) {
            hostActivity.addBackCallback(this)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager adds the returned root to the
        // container itself.
        binding = DataBindingUtil.inflate(inflater, getLayoutId(), container, false)
        setHasOptionsMenu(true)
        return binding.root
    }

    override fun onDestroy() {
        super.onDestroy()
        // fails early if the fragment was never attached to a host activity
        val host = hostActivity
        // the back callback added in onCreate leaves with the fragment
        if (this is BackCallback) {
            host.removeBackCallback(this)
        }
    }

    override fun onResume() {
        super.onResume()
        initializeOnce()
    }

    open fun onPrepare(savedInstanceState: Bundle?) {}

    abstract fun setupViews(savedInstanceState: Bundle?)

    open fun setupListeners(savedInstanceState: Bundle?) {}

    @LayoutRes
    abstract fun getLayoutId(): Int

    fun isResultOk(resultCode: Int): Boolean = resultCode == Activity.RESULT_OK

    fun <T : Any> getArgument(key: String): T? {
        return try {
            arguments?.get(key) as? T
        } catch (e: ClassCastException) {
            e.printStackTrace()
            null
        }
    }

    fun getHostPreferences() = hostActivity.getPreferences(Activity.MODE_PRIVATE)!!

    fun hideKeyboard() {
        val inputMethodManager = hostActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        val focusView = hostActivity.window?.currentFocus
        // Hides the keyboard for whichever view in the host window currently has focus.
        inputMethodManager.hideSoftInputFromWindow(focusView?.windowToken, 0)
    }

    fun postToUiThread(runnable: () -> Unit) {
        // If the fragment is no longer attached, the activity is null and the runnable is dropped
        // without running.
        activity?.runOnUiThread { runnable() }
    }

    fun removeSelf() {
        // commitAllowingStateLoss lets this run after the host has saved its state, but then the
        // removal can be lost if the activity is restored.
        hostActivity.supportFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
    }

    fun setupToolbar(toolbar: Toolbar): ActionBar {
        hostActivity.setSupportActionBar(toolbar)
        return hostActivity.supportActionBar!!
    }

    fun showProgress(text: String) {
        // A dialog that is already showing is reused by changing its message. Otherwise a new one
        // opens that the user cannot cancel, so dismissProgress must close it.
        if (progressDialog?.isShowing == true) {
            progressDialog?.setMessage(text)
        } else {
            progressDialog = ProgressDialog.show(hostActivity, null, text, false, false)
        }
    }

    fun showTip(tip: String) {
        // The snackbar is anchored to the binding root, so it needs onCreateView to have run.
        postToUiThread { Snackbar.make(binding.root, tip, Snackbar.LENGTH_SHORT).show() }
    }

    fun showTipWithAction(tip: String, action: String, listener: View.OnClickListener) {
        postToUiThread { Snackbar.make(binding.root, tip, Snackbar.LENGTH_SHORT).setAction(action, listener).show() }
    }

    fun showTipWithCallback(tip: String, action: String, callback: Snackbar.Callback, listener: View.OnClickListener) {
        postToUiThread { Snackbar.make(binding.root, tip, Snackbar.LENGTH_SHORT).setAction(action, listener).addCallback(callback).show() }
    }

    fun showToast(text: String) {
        postToUiThread { Toast.makeText(this@BaseFragment.activity, text, Toast.LENGTH_SHORT).show() }
    }

    fun showToastText(text: String) = showToast(text)

    fun showError(error: String) = showToast(error)

    fun attachToManager(fragmentManager: FragmentManager) {
        // Adds this fragment to the fragment_container view of the given manager, with no tag.
        fragmentManager.beginTransaction().add(R.id.fragment_container, this, null).commitAllowingStateLoss()
    }

    fun registerResultAction(requestCode: Int, action: (Boolean, Intent?) -> Unit) {
        resultCallbacks.put(requestCode, action)
    }

    fun startForResult(intent: Intent, requestCode: Int, action: (Boolean, Intent?) -> Unit) {
        // The callback is registered before the launch. If the launch throws, it stays registered
        // and only a toast is shown.
        resultCallbacks.put(requestCode, action)
        try {
            startActivityForResult(intent, requestCode)
        } catch (e: ActivityNotFoundException) {
            showToast(getString(R.string.activity_not_found))
        } catch (e: Exception) {
            Log.e(this::class.simpleName, e.message, e)
            showToast(getString(R.string.unknown_error))
        }
    }

    // cache for views looked up by id
    var viewCache: MutableMap<Int, View> = mutableMapOf()
    open fun clearViewCache() {
        viewCache.clear()
    }

    /**
     * The first lookup of an id searches the view tree and stores a hit. Later lookups return the
     * stored view, and a miss or a missing view returns null without caching.
     */
    open fun findCachedView(id: Int): View? {
        var result = viewCache[id]
        if (result == null) {
            // don't cache null
            result = view?.findViewById(id) ?: return null
            viewCache[id] = result
        }
        return result
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cached views belong to the destroyed hierarchy, so they are dropped here.
        clearViewCache()
    }
}
