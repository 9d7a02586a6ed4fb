/*
 * Shows a full-screen, portrait-locked onboarding pager of three welcome pages, with a tab strip
 * linked to the pager. The page fragments are built once when the activity is created, and the
 * adapter hands them out by position. The last page's button, handled in WelcomeFragment, closes
 * this flow.
 */
package me.sysavan.widgetx.ui.welcome

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import me.sysavan.base.BaseActivity
import me.sysavan.widgetx.R
import app.util.OrientationHelper

class WelcomeActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        OrientationHelper.lockPortrait(this)
        setContentView(R.layout.activity_welcome)
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        val pager = findViewById<ViewPager2>(R.id.view_pager)!!.also {
            // A limit of 5 is more than the three pages, so every page stays attached once the
            // pager is laid out.
            it.offscreenPageLimit = 5
        }
        val fragments = arrayListOf(
            WelcomeFragment.newInstance(R.drawable.ic_void, R.string.welcome_message_0, 0),
            WelcomeFragment.newInstance(R.drawable.ic_snow_games, R.string.welcome_message_1, 1),
            WelcomeFragment.newInstance(R.drawable.ic_game_world, R.string.welcome_message_2, 2),
        )
        pager.adapter = object : FragmentStateAdapter(this) {
            override fun createFragment(position: Int): Fragment {
                // Positions run 0 to 2, matching getItemCount, so the index is always within the
                // list.
                return fragments[position]
            }

            override fun getItemCount(): Int {
                return fragments.size
            }
        }
        // The tab configuration callback does nothing, so the tabs get no text or icon and only
        // track the current page.
        TabLayoutMediator(findViewById<TabLayout>(R.id.tab)!!, pager) { _, _ -> }.attach()
    }

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, WelcomeActivity::class.java))
        }
    }
}
