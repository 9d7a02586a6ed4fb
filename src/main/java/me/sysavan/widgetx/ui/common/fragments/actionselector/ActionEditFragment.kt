/*
 * Edits an existing WidgetAction or builds a new one, then passes the result to a callback kept in
 * a field. newInstance passes an action in the arguments, and newInstanceForType passes only a
 * type. setupViews picks the type, sets up the spinner and hint, and fills the fields when an
 * action was given. The spinner listener keeps the hint and keyboard in step with the selection.
 * saveAction checks the input, writes the fields into the action, removes the fragment and calls
 * the callback.
 */
package me.sysavan.widgetx.ui.common.fragments.actionselector

import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import app.entity.WidgetAction
import app.util.booleanToInt
import app.util.getDescriptionText
import app.util.isOne
import me.sysavan.base.BaseActivity
import me.sysavan.base.BaseFragment
import me.sysavan.widgetx.R
import me.sysavan.widgetx.databinding.FragmentActionEditBinding
import app.ui.BackPressHandler

class ActionEditFragment : BaseFragment<BaseActivity, FragmentActionEditBinding>(), BackPressHandler {

    companion object {
        const val ARG_TYPE = "WidgetActionType"
        const val ARG_ACTION = "action"

        @JvmStatic
        fun newInstance(action: WidgetAction, callback: (WidgetAction?) -> Unit): ActionEditFragment {
            return ActionEditFragment().apply {
                arguments = Bundle().apply { putParcelable(ARG_ACTION, action) }
                this.callback = callback
            }
        }

        @JvmStatic
        fun newInstanceForType(type: Int = 0, callback: (WidgetAction?) -> Unit): ActionEditFragment {
            return ActionEditFragment().apply {
                arguments = Bundle().apply { putInt(ARG_TYPE, type) }
                this.callback = callback
            }
        }
    }

    private var currentAction: WidgetAction? = null

    /**
     * The factories set this, but it is not stored in the Bundle, so a fragment rebuilt from saved
     * state falls back to this no-op.
     */
    private var callback: (WidgetAction?) -> Unit = {}

    /**
     * Unlike the toolbar navigation button, a back press removes the fragment without calling the
     * callback at all, not even with null.
     */
    override fun onBackPressed(): Boolean {
        removeSelf()
        return true
    }

    override fun setupViews(savedInstanceState: Bundle?) {
        val action = getArgument<WidgetAction>(ARG_ACTION)
        // an existing action decides the type on its own; only a new one reads the type argument
        val type = (if (action != null) action.type else getArgument<Int>(ARG_TYPE)) ?: 2

        // 保存action对象
        currentAction = action

        // 设置初始提示文本
        binding.f.hint = getTypeHint(type)

        // 设置导航按钮点击事件
        binding.h.setNavigationOnClickListener {
            removeSelf()
            callback(null)
        }

        // 准备Spinner
        val typeAndNames = getTypeAndNames()
        val spinnerAdapter = ArrayAdapter(hostActivity, R.layout.spninner_item_tv, typeAndNames.map { it.second })
        binding.c.apply {
            this.adapter = spinnerAdapter
            // The listener is attached before setSelection so the initial selection also runs
            // onItemSelected and sets the matching input type.
            onItemSelectedListener = createSpinnerListener(typeAndNames)
            // 根据actionType设置初始选择
            setSelection(typeAndNames.indexOfFirst { it.first == type })
        }

        // 保存按钮点击事件
        binding.a.setOnClickListener { saveAction(typeAndNames) }

        // 如果是编辑模式，填充数据
        action?.let {
            // These fields are filled only in edit mode. doubleCheck is stored as an int and
            // converted for the checkbox through isOne.
            binding.d.setText(it.data)
            binding.e.setText(it.description)
            binding.b.isChecked = isOne(it.doubleCheck)
        }
    }

    private fun createSpinnerListener(typeAndNames: List<Pair<Int, String>>) = object : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            val actionType = typeAndNames[position].first
            binding.f.hint = getTypeHint(actionType)
            // Types 5 and 6 (SMS and call) take a phone number, so they get a numeric keyboard.
            // All other types use text.
            binding.d.inputType = if (actionType == 5 || actionType == 6) {
                InputType.TYPE_CLASS_NUMBER
            } else {
                InputType.TYPE_CLASS_TEXT
            }
        }

        override fun onNothingSelected(parent: AdapterView<*>?) {}
    }

    /**
     * Spinner positions index into this list, so both the listener and saveAction map a position
     * back to its type code through it. Reordering it changes that mapping.
     */
    private fun getTypeAndNames(): List<Pair<Int, String>> = listOf(
        2 to getString(R.string.open_link),
        3 to getString(R.string.qq_conversation),
        5 to getString(R.string.sms),
        6 to getString(R.string.call)
    )

    /**
     * Any type other than 2, 3, 5 or 6 gets an empty hint.
     */
    private fun getTypeHint(type: Int): String = when (type) {
        2 -> getString(R.string.input_valid_url)
        3 -> getString(R.string.qq_account)
        5, 6 -> getString(R.string.tel_number)
        else -> ""
    }

    private fun saveAction(typeAndNames: List<Pair<Int, String>>) {
        val inputData = binding.d.text
        // Blank input only shows the error on binding.f. Nothing is saved and the fragment stays
        // open.
        if (inputData.isNullOrBlank()) {
            binding.f.error = getString(R.string.cannot_be_empty)
            return
        }

        val description = binding.e.text
        val type = typeAndNames[binding.c.selectedItemPosition].first

        // In edit mode the passed-in action object itself is changed and keeps its createTime. A
        // new action gets the current time. Both get a fresh modifyTime.
        val actionResult = currentAction ?: WidgetAction(createTime = System.currentTimeMillis())
        actionResult.type = type
        actionResult.description = description.toString()
        actionResult.data = inputData.toString()
        actionResult.modifyTime = System.currentTimeMillis()
        actionResult.doubleCheck = booleanToInt(binding.b.isChecked)
        // Saving always sets deleted from false, even when the edited action had it set.
        actionResult.deleted = booleanToInt(false)
        // This runs after type and data are set, so generated descriptions reflect the saved
        // values.
        if (actionResult.description.isNullOrBlank()) {
            actionResult.description = getDescriptionText(actionResult, hostActivity)
        }
        // The fragment is removed before the callback runs.
        removeSelf()
        callback(actionResult)
    }

    override fun getLayoutId(): Int = R.layout.fragment_action_edit

}
