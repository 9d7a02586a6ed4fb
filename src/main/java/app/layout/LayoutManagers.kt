/*
 * Builds ready-made RecyclerView layout managers. Each factory calls one LinearLayoutManager,
 * GridLayoutManager or StaggeredGridLayoutManager constructor with a fixed orientation and reverse
 * flag. The two Context extensions at the end delegate to the object, so Kotlin callers can leave
 * out the context argument.
 */
package app.layout

import android.content.Context
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

/**
 * Factories for common [RecyclerView.LayoutManager] setups.
 *
 * Naming conventions:
 *  - `newVerticalLinear(context)`
 *  - `newHorizontalLinear(context)`
 *  - `newVerticalStaggered(spanCount)` / `newHorizontalStaggered(spanCount)`
 *  - `newGrid(context, spanCount)` => vertical by default
 *  - `Reversed` in a name means a reversed layout order.
 */
object LayoutManagers {
    // --- Linear Layout Managers ---
    @JvmStatic
    fun newVerticalLinear(context: Context): LinearLayoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
    @JvmStatic
    fun newHorizontalLinear(context: Context): LinearLayoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
    @JvmStatic
    fun newReversedLinear(context: Context): LinearLayoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, true)
    /**
     * Like newReversedLinear, this passes VERTICAL with reverseLayout true, so both return
     * managers with the same settings.
     */
    @JvmStatic
    fun newReversedLinearVertical(context: Context): LinearLayoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, true)

    // --- Grid Layout Managers (vertical by default) ---
    @JvmStatic
    fun newGrid(context: Context, spanCount: Int): GridLayoutManager = GridLayoutManager(context, spanCount)
    /**
     * newGrid above uses the two-argument constructor, which gives a vertical grid that is not
     * reversed; the three grids below set orientation and reverse flag explicitly.
     */
    @JvmStatic
    fun newHorizontalGrid(context: Context, spanCount: Int): GridLayoutManager = GridLayoutManager(context, spanCount, RecyclerView.HORIZONTAL, false)
    @JvmStatic
    fun newReversedHorizontalGrid(context: Context, spanCount: Int): GridLayoutManager = GridLayoutManager(context, spanCount, RecyclerView.HORIZONTAL, true)
    @JvmStatic
    fun newReversedVerticalGrid(context: Context, spanCount: Int): GridLayoutManager = GridLayoutManager(context, spanCount, RecyclerView.VERTICAL, true)

    // --- Staggered Grid Managers ---
    @JvmStatic
    fun newVerticalStaggered(spanCount: Int): StaggeredGridLayoutManager = StaggeredGridLayoutManager(spanCount, StaggeredGridLayoutManager.VERTICAL)
    /**
     * Staggered managers need no Context and have no reversed variant here; spanCount is passed
     * through unchanged.
     */
    @JvmStatic
    fun newHorizontalStaggered(spanCount: Int): StaggeredGridLayoutManager = StaggeredGridLayoutManager(spanCount, StaggeredGridLayoutManager.HORIZONTAL)
}

/**
 * Shortcut for Kotlin callers, so that context.newVerticalLinear() equals
 * LayoutManagers.newVerticalLinear(context).
 */
fun Context.newVerticalLinear(): LinearLayoutManager = LayoutManagers.newVerticalLinear(this)

fun Context.newGrid(spanCount: Int): GridLayoutManager = LayoutManagers.newGrid(this, spanCount)
