/*
 * Sends back presses through a stack of handlers before the default behaviour, can require a
 * second press within an interval before leaving, and swaps fragments into one container by
 * calling a static newInstance through reflection. addBackCallback, removeBackCallback and
 * dispatchBackCallbacks share the handler stack, and onDestroy clears it.
 */
package me.sysavan.base

import android.view.View
import android.widget.Toast
import androidx.annotation.IdRes
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.ViewDataBinding
import androidx.fragment.app.Fragment
import java.util.Stack
import app.ui.BackPressHandler as BackCallback

abstract class BaseActivity : AppCompatActivity() {

    private var doubleCheck = false

    private var lastBackPressTime: Long = 0L

    private var doubleCheckInterval = 0

    /**
     * The interval is in milliseconds and is compared with differences of
     * System.currentTimeMillis.
     */
    fun setDoubleCheck(doubleCheck: Boolean, doubleCheckInterval: Int = 200) {
        this.doubleCheck = doubleCheck
        this.doubleCheckInterval = doubleCheckInterval
    }

    /**
     * Runtime classes are used, with boxed numbers and booleans mapped to their primitive types, so
     * an Int argument finds newInstance(int).
     */
    fun toClassArray(args: Array<out Any>?) = args?.run { map { it::class.javaPrimitiveType ?: it.javaClass }.toTypedArray() } ?: arrayOf()

    fun showFragment(fragmentClass: Class<out BaseFragment<out BaseActivity, out ViewDataBinding>>, vararg args: Any): Fragment {
        val argClassList = toClassArray(args)
        try {
            // invoke(null) needs newInstance to be a public static method whose parameter types
            // match toClassArray; for example, one Int argument finds newInstance(int). Any
            // failure, including no matching method, is rethrown wrapped in RuntimeException.
            val targetFragment = fragmentClass.getMethod("newInstance", *argClassList).invoke(null, *args) as Fragment
            supportFragmentManager.beginTransaction().replace(R.id.fragment_container, targetFragment).commitAllowingStateLoss()
            return targetFragment
        } catch (e: Exception) {
            throw RuntimeException(e)
        }
    }

    /**
     * 返回键拦截回掉栈
     */
    private val backCallbacks = Stack<BackCallback>()

    fun dispatchBackCallbacks(): Boolean {
        if (hasNoBackCallbacks()) {
            return false
        }
        val popBackCallback = backCallbacks.pop()
        // Each handler is popped even when it consumes the press, so it fires only once. If it
        // returns false, the next one is tried. For example, with B on top returning false and A
        // returning true, both are removed and the result is true.
        return popBackCallback.onBackPressed() || dispatchBackCallbacks()
    }

    fun hasNoBackCallbacks(): Boolean {
        return backCallbacks.isEmpty()
    }

    fun addBackCallback(backCallback: BackCallback) {
        backCallbacks.push(backCallback)
    }

    fun removeBackCallback(backCallback: BackCallback) {
        backCallbacks.remove(backCallback)
    }

    override fun onBackPressed() {
        if (!dispatchBackCallbacks()) {
            // lastBackPressTime starts at 0, so the first press shows the toast. With an interval
            // of 200, a second press 150 ms later exits, but one 300 ms later shows the toast
            // again.
            if (doubleCheck && System.currentTimeMillis() - lastBackPressTime > doubleCheckInterval) {
                lastBackPressTime = System.currentTimeMillis()
                Toast.makeText(this, R.string.press_again_to_exit, Toast.LENGTH_SHORT).show()
            } else {
                super.onBackPressed()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        backCallbacks.clear()
    }

    open fun clearViews() {}

    /**
     * Subclasses may cache the views they find.
     */
    open fun findViewCached(@IdRes id: Int): View? = findViewById(id)

    /**
     * 检测 value 是否存在，不存在则finish
     */
    fun <T> requireOrFinish(value: T?): T? {
        // The null is still returned after finish(), so callers must also stop their own work.
        return value.also {
            if (value == null) finish()
        }
    }

    /**
     * Needed because this extension and the member above would both compile to
     * requireOrFinish(Object).
     */
    @JvmName("requireReceiverOrFinish")
    fun <T> T?.requireOrFinish(): T? = requireOrFinish(this)
}
