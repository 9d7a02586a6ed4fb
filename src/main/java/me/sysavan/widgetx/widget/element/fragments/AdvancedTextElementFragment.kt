/*
 * Lets the user edit a TextElement's text, in which variables are written as symbols in braces.
 * Tapping a variable chip inserts its symbol at the cursor. Every edit rehighlights the known
 * symbols and rebuilds a preview in which each symbol is replaced by its current value. A
 * broadcast receiver, registered in setupListeners and unregistered in onDetach, reloads the chip
 * list when variable-related actions arrive. Save writes the text into the element and hands it to
 * the callback supplied by a factory method.
 */
package me.sysavan.widgetx.widget.element.fragments

import android.content.IntentFilter
import android.os.Bundle
import android.text.Editable
import android.text.Spanned
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import app.adapter.VariableAdapter
import app.entity.TextElement
import app.io.KeyboardHelper
import app.layout.LayoutManagers
import app.model.DisplayValue
import app.model.SimpleVariableModel
import app.model.SpliceVariableModel
import app.ui.BackPressHandler
import app.util.withPackagePrefix
import app.widget.config.WidgetInfoItems
import me.sysavan.base.BaseActivity
import me.sysavan.base.BaseFragment
import me.sysavan.base.adapter.RecyclerAdapter
import me.sysavan.widgetx.R
import me.sysavan.widgetx.databinding.FragmentAdvancedTextElementBinding
import me.sysavan.widgetx.receiver.VariableReceiver

class AdvancedTextElementFragment : BaseFragment<BaseActivity, FragmentAdvancedTextElementBinding>(),
    BackPressHandler {

    /**
     * Built once on first use, keyed by symbol, and holding only SimpleVariableModel items. If two
     * items share a symbol, toMap keeps the later one. refreshVariables does not rebuild this map.
     */
    private val variableMap: Map<String, SimpleVariableModel> by lazy {
        WidgetInfoItems.getInstance(requireContext()).items.mapNotNull { model ->
            if (model is SimpleVariableModel) {
                model.symbol to model
            } else {
                null
            }
        }.toMap()
    }

    override fun getLayoutId() = R.layout.fragment_advanced_text_element

    /**
     * Every broadcast that matches the filter from setupListeners reloads the chip list.
     */
    private val variableReceiver = VariableReceiver { refreshVariables() }

    /**
     * Both model types share one VariableAdapter, so tapping either kind of chip goes through
     * insertVariable.
     */
    private val adapter = RecyclerAdapter().apply {
        val variableAdapter = VariableAdapter { variable ->
            insertVariable(variable)
        }
        bind(SimpleVariableModel::class.java, variableAdapter)
        bind(SpliceVariableModel::class.java, variableAdapter)
    }

    /**
     * Set only by the factory methods. Nothing goes into the arguments Bundle, so a
     * system-recreated instance leaves this uninitialized.
     */
    private lateinit var textElement: TextElement

    private lateinit var callback: (TextElement) -> Unit

    /**
     * Registration here pairs with unregisterReceiver in onDetach. Custom actions get the package
     * prefix, while system actions are added as they are.
     */
    override fun setupListeners(savedInstanceState: Bundle?) {
        super.setupListeners(savedInstanceState)
        val filter = IntentFilter().apply {
            VariableReceiver.getSystemActions().forEach {
                addAction(it)
            }
            VariableReceiver.getCustomActions().forEach {
                addAction(it.withPackagePrefix(requireContext()))
            }
        }
        hostActivity.registerReceiver(variableReceiver, filter)
    }

    override fun setupViews(savedInstanceState: Bundle?) {
        // Recreated by the system without the factory, so there is nothing to edit.
        if (!::textElement.isInitialized || !::callback.isInitialized) {
            removeSelf()
            return
        }
        // Waits 500 ms, then switches the window to ADJUST_RESIZE and opens the keyboard. onDetach
        // puts back ADJUST_NOTHING.
        binding.root.postDelayed({
            hostActivity.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
            KeyboardHelper.show(hostActivity, binding.tietText)
        }, 500)
        binding.toolbar.setNavigationOnClickListener {
            KeyboardHelper.hide(hostActivity, hostActivity.window)
            removeSelf()
        }
        // Writes into the same TextElement instance. In the edit case, that means the caller's
        // object is changed before the callback runs.
        binding.saveButton.setOnClickListener {
            textElement.text = binding.tietText.text.toString()
            callback(textElement)
            KeyboardHelper.hide(hostActivity, hostActivity.window)
            removeSelf()
        }
        binding.variableList.layoutManager = LayoutManagers.newHorizontalStaggered(3)
        binding.variableList.adapter = adapter
        refreshVariables()

        // 高亮
        val highlightColor = resources.getColor(R.color.variable_highlight)
        // Highlighting runs after every change and rescans the whole text, not just the changed
        // range.
        binding.tietText.addTextChangedListener(object : TextWatcher {

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
            }

            override fun afterTextChanged(s: Editable?) {
                s?.let {
                    highlightVariables(it, highlightColor)
                }
            }
        })
        // 初始化
        binding.tietText.setText(textElement.text)
        binding.tietText.setSelection(binding.tietText.length())
    }

    /**
     * The fade animation is chosen only by enter/exit, whatever transit and nextAnim are.
     */
    override fun onCreateAnimation(transit: Int, enter: Boolean, nextAnim: Int): Animation? {
        if (enter) {
            return AnimationUtils.loadAnimation(requireContext(), android.R.anim.fade_in)
        } else {
            return AnimationUtils.loadAnimation(requireContext(), android.R.anim.fade_out)
        }
    }

    /**
     * Returning true tells the host that back was consumed here.
     */
    override fun onBackPressed(): Boolean {
        removeSelf()
        return true
    }

    override fun onDetach() {
        hostActivity.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
        hostActivity.unregisterReceiver(variableReceiver)
        super.onDetach()
    }

    private fun getVariables(): Map<String, SimpleVariableModel> {
        return variableMap
    }

    private fun insertVariable(variable: DisplayValue) {
        val et = binding.tietText
        // A negative selectionStart means there is no cursor, so the insert goes at the end.
        val start = et.selectionStart.takeIf { it >= 0 } ?: et.length()
        val variableSymbol = variable.symbol("{", "}")

        val builder = StringBuilder()
        // The leading space is only checked when start is at least 2. Example: for "ab" with the
        // cursor at the end (start 2), 'b' is not a space and nothing follows, so inserting symbol
        // S gives "ab S ".
        if (start - 1 > 0) {
            if (et.text?.getOrNull(start - 1) != ' ') { //前面无空格，先补上一个
                builder.append(' ')
            }
        }
        builder.append(variableSymbol)
        if (start < et.length()) {
            if (et.text?.getOrNull(start) != ' ') { // 后面无空格，补一个
                builder.append(' ')
            }
        } else { // 后面没有了，补上
            builder.append(' ')
        }

        et.editableText.insert(start, builder)
    }

    /**
     * Scans from index for the next "{" and the "}" after it. If the text between them is a known
     * symbol, it colours the symbol including both braces, copies the value into the preview and
     * resumes after "}". Otherwise it copies just "{" and resumes one character later. Example: "a
     * {x} b" with x valued "5" colours characters 2 to 4 and previews "a 5 b".
     */
    private fun highlightVariables(editable: Editable, highlightColor: Int) {
        // 移除已有样式
        editable.getSpans(0, editable.length, ForegroundColorSpan::class.java).forEach { span ->
            editable.removeSpan(span)
        }
        val text = StringBuilder()
        var index = 0
        while (index >= 0) {
            // 找到 "{" 的位置
            val start = editable.indexOf("{", index)
            if (start < 0) {
                break
            }
            if (index < start) {
                text.append(editable.subSequence(index, start))
            }
            // 找到 "}" 的位置
            val end = editable.indexOf("}", start + 1)
            if (end <= 0) {
                break
            }
            val symbol = editable.subSequence(start + 1, end).toString()
            if (getVariables().containsKey(symbol)) {
                editable.setSpan(
                    ForegroundColorSpan(highlightColor),
                    start,
                    end + 1,
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE
                )
                index = end + 1
                text.append(getVariables()[symbol]?.value(hostActivity))
            } else {
                // 不是已知变量，只保留 "{"，从其后继续查找
                text.append(editable.subSequence(start, start + 1))
                index = start + 1
            }
        }

        if (index < editable.length) {
            text.append(editable.subSequence(index, editable.length))
        }

        binding.previewText.text = text.toString()
        binding.previewScroll.scrollBy(0, binding.previewText.width)
    }

    private fun refreshVariables() {
        // Returns without doing anything when the fragment is not attached to a context, for
        // example when a late broadcast arrives.
        val context = context ?: return
        adapter.setModels(WidgetInfoItems.getInstance(context).items)
    }

    companion object {
        /**
         * Creates a new, empty TextElement that carries only the given order.
         */
        fun newInstanceForOrder(order: Int, callback: (TextElement) -> Unit): AdvancedTextElementFragment {
            val arguments = Bundle().apply {
            }
            return AdvancedTextElementFragment().apply {
                this.textElement = TextElement().also {
                    it.order = order
                }
                this.callback = callback
                setArguments(arguments)
            }
        }

        /**
         * Keeps a reference to the caller's element instead of a copy, so Save changes it in
         * place.
         */
        fun newInstanceForEdit(textElement: TextElement, callback: (TextElement) -> Unit): AdvancedTextElementFragment {
            val arguments = Bundle().apply {
            }
            return AdvancedTextElementFragment().apply {
                this.textElement = textElement
                this.callback = callback
                setArguments(arguments)
            }
        }
    }
}
