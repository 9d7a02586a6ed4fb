/*
 * Shows the stored TextOrigin records in a list and hands the tapped one to `callback`. `loadData`
 * reads all records from `TextOriginDao` through `SimpleAsync`, sorts them with
 * `SortedOriginsProvider` by a saved preference, and replaces the adapter's models. Reloads happen
 * on first setup, on each `TextOriginSyncedEvent` received while attached, and, under a
 * `MainActivity` host, on an `RESULT_OK` result for request code 12. The empty state shows an add
 * button only when the host is `MainActivity`.
 */
package me.sysavan.widgetx.ui.resource

import app.adapter.EmptyStateAdapter
import app.adapter.OriginAdapter
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.view.View
import async.SimpleAsync
import app.widget3.TextOriginDao
import app.entity.TextOrigin
import app.event.EventBusHelper
import app.event.TextOriginSyncedEvent
import app.layout.LayoutManagers
import me.sysavan.base.BaseActivity
import me.sysavan.base.BaseFragment
import me.sysavan.base.adapter.RecyclerAdapter
import me.sysavan.base.databinding.FragmentListBinding
import me.sysavan.widgetx.MainActivity
import me.sysavan.widgetx.R
import app.widget4.DialogInfo
import app.prefs.getInt
import org.greenrobot.eventbus.Subscribe
import app.util.error

class TextOriginListFragment : BaseFragment<BaseActivity, FragmentListBinding>() {

	private val adapter = RecyclerAdapter().also {
		it.setHasStableIds(true)
		// The lambda reads `callback` at click time, so a callback set after construction still
		// takes effect.
		it += OriginAdapter { textOrigin, _ -> callback.invoke(textOrigin) }
	}

	/**
	 * Set by create or newInstance; an instance built any other way, as one the system recreates,
	 * ignores item clicks.
	 */
	var callback: (TextOrigin) -> Unit = {}

	companion object {
		const val TEXT_ORIGIN_EXTRA = "text_origin"

		/**
		 * @return 此实例的 Activity 会在处理完成后返回键值对，键为 [TEXT_ORIGIN_EXTRA]，值为 [TextOrigin]
		 */
		@JvmStatic
		fun newInstance(): TextOriginListFragment {
			val fragment = TextOriginListFragment()
			// If the fragment is no longer attached when an item is tapped, `activity` is null and
			// the tap does nothing.
			fragment.callback = {
				val data = Intent()
				data.putExtra(TEXT_ORIGIN_EXTRA, it)
				// 此回调就要直接响应 Activity
				fragment.activity?.let { activity ->
					activity.setResult(Activity.RESULT_OK, data)
					activity.finish()
				}
			}
			return fragment
		}

		/**
		 * Reads the extra written by the `newInstance` callback, giving null when the result
		 * carries none.
		 */
		fun fromIntent(intent: Intent): TextOrigin? =
			intent.getParcelableExtra(TEXT_ORIGIN_EXTRA)

		fun create(callback: (TextOrigin) -> Unit): TextOriginListFragment {
			return TextOriginListFragment().apply { this.callback = callback }
		}
	}

	override fun getLayoutId(): Int = R.layout.fragment_list

	override fun onAttach(context: Context) {
		super.onAttach(context)
		EventBusHelper.register(this)
	}

	override fun onDetach() {
		super.onDetach()
		EventBusHelper.unregister(this)
	}

	@Subscribe
	fun onEvent(event: TextOriginSyncedEvent) {
		loadData()
	}

	fun loadData() {
		// A detached or hidden fragment skips the reload, so events arriving while hidden do not
		// refresh it until `loadData` runs again.
		if (!isAdded || isHidden) return
		// 读取所有的 TextOrigin 并设置数据
		SimpleAsync(hostActivity, SortedOriginsProvider)
			.postResultSafely {
				// The sorted list replaces the adapter's models as a whole.
				adapter.models = it
			}
			.setErrorHandler {
				error(this, it.message, it)
			}
	}

	/**
	 * An unknown sort value falls to the `else` branch, which matches type 0. For createTime 5 and
	 * 9, type 0 puts 9 first and type 1 puts 5 first. `compareValues` ranks a null before any
	 * value, and `sortedWith` keeps the DAO order for ties.
	 */
	object SortedOriginsProvider : () -> List<TextOrigin> {
		override fun invoke(): List<TextOrigin> {
			val list = TextOriginDao().getAllTextOrigins()
			// 排序方式：0 创建时间倒序，1 创建时间正序，2 修改时间倒序，3 修改时间正序
			return when (getInt("resource_sort_type", 0)) {
				1 -> {
					list.sortedWith { o1, o2 ->
						compareValues(o1.createTime, o2.createTime)
					}
				}
				0 -> {
					list.sortedWith { o1, o2 ->
						compareValues(o2.createTime, o1.createTime)
					}
				}
				3 -> {
					list.sortedWith { o1, o2 ->
						compareValues(o1.modifyTime, o2.modifyTime)
					}
				}
				2 -> {
					list.sortedWith { o1, o2 ->
						compareValues(o2.modifyTime, o1.modifyTime)
					}
				}
				else -> {
					list.sortedWith { o1, o2 ->
						compareValues(o2.createTime, o1.createTime)
					}
				}
			}
		}
	}

	private fun onAddClick(view: View) {
		val fragment = parentFragment
		// Does nothing unless the fragment sits inside a `ResourceFragment`.
		if (fragment is ResourceFragment) {
			TextOriginActivity.launch(null, hostActivity, null)
		}
	}

	override fun setupListeners(savedInstanceState: Bundle?) {
		super.setupListeners(savedInstanceState)
		loadData()
		(hostActivity as? MainActivity)?.activityResultListeners?.add { requestCode, resultCode, data ->
			if (requestCode == 12 && resultCode == Activity.RESULT_OK) {
				loadData()
			}
		}
	}

	override fun setupViews(savedInstanceState: Bundle?) {
		binding.recyclerView.run {
			layoutManager = LayoutManagers.newVerticalLinear(hostActivity)
		}
		val spannable = SpannableStringBuilder(getString(R.string.text_origin_list_empty_message))
		val buttonText = getString(R.string.add_text_origin)
		val buttonAction = View.OnClickListener(::onAddClick)
		// Without a `MainActivity` host, both the button text and the click listener are null.
		adapter.setEmptyBinder(
			EmptyStateAdapter(
				DialogInfo(
					R.drawable.ic_svg_no_text_origin,
					spannable,
					null,
					button = if (hostActivity is MainActivity) buttonText else null,
					clickListener = if (hostActivity is MainActivity) buttonAction else null
				)
			)
		)

		binding.recyclerView.adapter = adapter
	}
}
