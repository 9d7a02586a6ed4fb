/*
 * Base bottom sheet dialog fragment that inflates a data-binding layout and ties itself to a typed
 * host activity. onAttach stores the host, onCreate registers a back callback when the subclass
 * implements one, and onCreateView inflates the binding. onViewCreated then runs onPrepare,
 * onInitialize and onSetupViews in that order. onLoad runs once per instance through loadOnce,
 * from whichever of onViewCreated or onResume first sees the fragment resumed. Activity results go
 * to per-request-code lambdas, and looked-up child views are cached until the view is destroyed.
 */
package me.sysavan.widgetx.ui.common.fragments

import android.app.Activity
import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.SharedPreferences
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Toast

import androidx.annotation.IdRes
import androidx.annotation.LayoutRes
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.snackbar.Snackbar

import me.sysavan.base.BaseActivity
import me.sysavan.widgetx.R

import app.ui.BackPressHandler as BackCallback

/**
 * 二次封装底部弹出框，方便使用
 */
@Suppress("UNUSED", "DEPRECATION")
abstract class BaseBottomSheetFragment<H : BaseActivity, D : ViewDataBinding> : BottomSheetDialogFragment() {
    /**
     * 宿主Activity，也就是所在的Activity
     */
    lateinit var hostActivity: H

    /**
     * DataBinding
     */
    lateinit var binding: D

    /**
     * 进度对话框
     */
    var progressDialog: ProgressDialog? = null

    /**
     * One listener per request code; putting the same code again replaces the earlier lambda. The
     * array is created lazily on first use.
     */
    private val resultListeners by lazy { SparseArray<(isOk: Boolean, data: Intent?) -> Unit>() }

    /**
     * 是否已经加载
     */
    var loaded = false

    /**
     * 是否禁止触摸事件从本Fragment传递到底层Activity
     */
    var consumeTouchEvents = true

    /**
     * 解除进度提示
     */
    fun dismissProgressDialog() {
        progressDialog?.run {
            dismiss()
            // Dropping the reference after dismissing keeps the dismissed dialog from being held;
            // with no dialog the whole block is skipped.
            progressDialog = null
        }
    }

    /**
     * 添加提供方没有直接回调通知的活动处理结果
     * Result listener callback
     * @param requestCode 需要等待的请求代码，必须和请求提供者传递的请求代码一致
     * @param action 需要执行的动作，带有两个参数，第一个为表示成功与否的flag，第二个则是返回的意图
     */
    fun addResultCallback(requestCode: Int, action: (isOk: Boolean, data: Intent?) -> Unit) {
        resultListeners.put(requestCode, action)
    }

    /**
     * 通过意图提供方进行处理，并添加回调来处理结果。
     * Result listener callback
     * @param intent 意图
     * @param requestCode 需要等待的请求代码
     * @param action 需要执行的动作，带有两个参数，第一个为表示成功与否的flag，第二个则是返回的意图
     */
    fun startForResult(intent: Intent, requestCode: Int, action: (isOk: Boolean, data: Intent?) -> Unit) {
        // Registered before launching so it is already in place when onActivityResult arrives; if
        // the launch throws, the entry stays until a result with that code comes in.
        resultListeners.put(requestCode, action)
        try {
            startActivityForResult(intent, requestCode)
        } catch (e: ActivityNotFoundException) {
            // This more specific catch must come before the general Exception catch, or it would
            // never be reached.
            showToast(getString(R.string.activity_not_found))
        } catch (e: Exception) {
            Log.e(this::class.simpleName, e.message, e)
            showToast(getString(R.string.unknown_error))
        }
    }

    /**
     * 获取意图传递的参数
     * Get argument
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> getArgument(key: String): T? {
        return try {
            val arguments = arguments
            // Yields null when the fragment has no arguments bundle or the key is absent.
            arguments?.run {
                get(key) as T?
            }

        } catch (e: ClassCastException) {
            e.printStackTrace()
            null
        }
    }

    /**
     * 获取共享配置，无名共享配置，且仅该Activity使用
     * Get shared preferences
     */
    protected val sharedPrefs: SharedPreferences
        get() = hostActivity.getPreferences(Context.MODE_PRIVATE)!!

    /**
     * 隐藏键盘
     * Hide soft keyboard
     */
    fun hideKeyboard() {
        val imm = hostActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // When nothing has focus the token is null; flags 0 request a plain hide.
        imm.hideSoftInputFromWindow(hostActivity.window?.currentFocus?.windowToken, 0)
    }

    /**
     * 是否已加载
     * Is loaded
     */
    fun isLoaded() = loaded

    /**
     * 加载内容（不是view绑定）并且不会重复加载
     * Load once
     */
    fun loadOnce() {
        // loaded is set only after onLoad returns, so if onLoad throws, the next onResume tries
        // again.
        if (!loaded) {
            onLoad()
            loaded = true
        }
    }

    /**
     * 删除本身
     * Remove my self
     */
    protected fun removeFragment() {
        // commitAllowingStateLoss lets the removal go through even after the host has saved its
        // state.
        hostActivity.supportFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
    }

    /**
     * 在UI线程中运行
     * @param runnable 需要执行的动作
     */
    fun postToUiThread(runnable: () -> Unit) {
        // If the fragment is detached, activity is null and the runnable is silently dropped.
        activity?.runOnUiThread { runnable() }
    }

    /**
     * 设置工具条
     * @param toolbar 需要设置的工具条控件
     */
    protected fun setupToolbar(toolbar: Toolbar) = hostActivity.run {
        setSupportActionBar(toolbar)
        // The !! makes the call throw if the host has no support action bar after setting the
        // toolbar; otherwise the non-null ActionBar is returned.
        supportActionBar!!
    }

    /**
     * 展示一般对话框提示
     * Show progress dialog
     * @param text 提示的内容
     */
    fun showProgress(text: String) {
        // A dialog already on screen only has its text swapped; otherwise a new one is shown with
        // indeterminate false and cancelable false, so the user cannot dismiss it.
        if (progressDialog?.isShowing == true) {
            progressDialog?.setMessage(text)
        } else {
            progressDialog = ProgressDialog.show(hostActivity, null, text, false, false)
        }
    }

    /**
     * 展示普通的提示条Snack bar
     * Show snack bar
     * @param tip 展示的内容
     */
    fun showSnackbar(tip: String) = postToUiThread {
        // Anchored to binding.root, so this needs onCreateView to have run; before that, binding
        // is uninitialized and throws.
        Snackbar.make(binding.root, tip, Snackbar.LENGTH_SHORT).show()
    }

    /**
     * 显示一条自带操作的Snackbar
     * Show snack bar with action
     * @param tip 提示内容
     * @param action 包含的操作名称
     * @param listener 操作的函数
     */
    fun showSnackbarWithAction(tip: String, action: String, listener: View.OnClickListener) = postToUiThread {
        Snackbar.make(binding.root, tip, Snackbar.LENGTH_SHORT)
                .setAction(action, listener).show()
    }

    /**
     * 展示一条可以等待的Snackbar
     * Show snack bar with callback
     * @param tip 提示内容
     * @param action 包含的操作名称
     * @param callback Snack bar回调
     * @param listener 操作函数
     */
    fun showSnackbarWithCallback(tip: String, action: String, callback: Snackbar.Callback, listener: View.OnClickListener) = postToUiThread {
        Snackbar.make(binding.root, tip, Snackbar.LENGTH_SHORT)
                .setAction(action, listener)
                .addCallback(callback)
                .show()
    }

    /**
     * 展示一般吐司提示
     * @param text 要展示的提示
     */
    fun showToast(text: String) = postToUiThread {
        // Runs only when activity was non-null at post time, per postToUiThread.
        Toast.makeText(activity, text, Toast.LENGTH_SHORT).show()
    }

    @LayoutRes
    abstract fun getLayoutId(): Int

    abstract fun onInitialize(savedInstanceState: Bundle?)

    fun isResultOk(resultCode: Int) = resultCode == Activity.RESULT_OK

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // SparseArray returns null for unknown codes, so results nobody registered for are
        // ignored. Removal after invoking makes each registration fire at most once.
        resultListeners[requestCode]?.invoke(isResultOk(resultCode), data)
        resultListeners.remove(requestCode)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // hostActivity is assigned only for an AppCompatActivity; otherwise it stays uninitialized
        // and any later access, including in onCreate and onDestroy, throws.
        if (context is AppCompatActivity) {
            @Suppress("UNCHECKED_CAST")
            hostActivity = context as H
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This relies on onAttach having set hostActivity, since onAttach runs before onCreate.
        if (this is BackCallback) {
            hostActivity.addBackCallback(this)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // attachToRoot is false because the fragment manager adds the returned root to the
        // container itself.
        binding = DataBindingUtil.inflate(inflater, getLayoutId(), container, false)
        setHasOptionsMenu(true)
        return binding.root
    }

    protected open fun onLoad() {}

    override fun onDestroy() {
        super.onDestroy()
        // 访问宿主Activity，未绑定时会抛出异常
        val host = hostActivity
        // the back callback added in onCreate leaves with the fragment
        if (this is BackCallback) {
            host.removeBackCallback(this)
        }
    }

    override fun onResume() {
        super.onResume()
        // On first display the view already exists when onResume runs, so onLoad fires here rather
        // than in onViewCreated.
        loadOnce()
    }

    protected open fun onSetupViews(savedInstanceState: Bundle?) {
        // 供子类重写
    }

    /**
     * 在执行初始化工作之前调用
     * Prepare once what must do first
     * @param savedInstanceState 状态
     */
    protected open fun onPrepare(savedInstanceState: Bundle?) {
        // 供子类重写
    }

    /**
     * Consumes every touch so it does not reach the activity below
     */
    private fun consumeTouch(view: View, event: MotionEvent) = true

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Subclass hooks run in the fixed order onPrepare, onInitialize, onSetupViews, all after
        // the binding exists.
        onPrepare(savedInstanceState)
        onInitialize(savedInstanceState)
        onSetupViews(savedInstanceState)
        // Covers a view recreated while the fragment is already resumed, when no later onResume
        // would trigger the load; loadOnce still prevents a second onLoad.
        if (isResumed) {
            loadOnce()
        }
        if (consumeTouchEvents) {
            // The listener returns true for every event, so touches on the sheet's root never fall
            // through to views beneath it.
            binding.root.setOnTouchListener(::consumeTouch)
        }
    }

    /* 重写实现ButterKnife-like访问函数 */

    private val cacheViewMap = mutableMapOf<Int, View>()

    /**
     * 清理view缓存
     * Clear cache view map
     */
    open fun clearViewCache() {
        // Clears every cached entry, so the next getCachedView searches the current view again.
        cacheViewMap.clear()
    }

    /**
     * 实现ButterKnife-like的访问方法
     * @param id 控件id
     * @return 返回控件，如果不存在则返回null。
     */
    open fun getCachedView(@IdRes id: Int) = cacheViewMap[id]
            ?: if (view != null) {
                // Only hits are cached; a missing id is looked up again on every call, and with no
                // view the result is null.
                val cacheView = view!!.findViewById<View>(id)
                if (cacheView != null) {
                    cacheViewMap[id] = cacheView
                    cacheView
                } else {
                    null
                }
            } else {
                null
            }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cached views belong to the destroyed hierarchy, so they are dropped before a new view
        // can be created.
        clearViewCache()
    }
}
