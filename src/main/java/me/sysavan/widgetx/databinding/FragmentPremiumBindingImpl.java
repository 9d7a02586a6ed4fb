/*
 * Concrete binding for fragment_premium. It maps thirteen view ids to slots, lets mapBindings
 * gather the views into an array, and casts each slot into the parent's fields. A dirty-flag word
 * tracks whether a rebind is pending. No variables or observed fields exist, so executeBindings
 * only resets that word and never touches the views.
 */
package me.sysavan.widgetx.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class FragmentPremiumBindingImpl extends FragmentPremiumBinding {

    @Nullable
    public static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    public static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Slots 1 to 13 must match the indices read in the array constructor; slot 0 is the root.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(me.sysavan.widgetx.R.id.toolbar, 1);
        sViewsWithIds.put(me.sysavan.widgetx.R.id.btn_activation_code, 2);
        sViewsWithIds.put(me.sysavan.widgetx.R.id.group_premium, 3);
        sViewsWithIds.put(me.sysavan.widgetx.R.id.iv_pro_icon, 4);
        sViewsWithIds.put(me.sysavan.widgetx.R.id.tv_pro_info, 5);
        sViewsWithIds.put(me.sysavan.widgetx.R.id.tv_expire_time, 6);
        sViewsWithIds.put(me.sysavan.widgetx.R.id.barrier_pro, 7);
        sViewsWithIds.put(me.sysavan.widgetx.R.id.space, 8);
        sViewsWithIds.put(me.sysavan.widgetx.R.id.view_pager, 9);
        sViewsWithIds.put(me.sysavan.widgetx.R.id.loading, 10);
        sViewsWithIds.put(me.sysavan.widgetx.R.id.btn_month, 11);
        sViewsWithIds.put(me.sysavan.widgetx.R.id.btn_year, 12);
        sViewsWithIds.put(me.sysavan.widgetx.R.id.btn_forever, 13);
    }
    @NonNull
    public final androidx.constraintlayout.widget.ConstraintLayout rootLayout;

    public FragmentPremiumBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // Size 14 is the root slot plus the 13 mapped ids.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 14, sIncludes, sViewsWithIds));
    }
    public FragmentPremiumBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Arguments follow the parent's parameter order, so the indices jump: btnForever is
        // R.id.btn_forever at slot 13, hence bindings[13], while btnMonth and btnYear read slots
        // 11 and 12.
        super(bindingComponent, root, 0
            , (androidx.constraintlayout.widget.Barrier) bindings[7]
            , (android.widget.Button) bindings[2]
            , (android.widget.Button) bindings[13]
            , (android.widget.Button) bindings[11]
            , (android.widget.Button) bindings[12]
            , (androidx.constraintlayout.widget.Group) bindings[3]
            , (android.widget.ImageView) bindings[4]
            , (androidx.core.widget.ContentLoadingProgressBar) bindings[10]
            , (android.widget.Space) bindings[8]
            , (androidx.appcompat.widget.Toolbar) bindings[1]
            , (android.widget.TextView) bindings[6]
            , (android.widget.TextView) bindings[5]
            , (androidx.viewpager2.widget.ViewPager2) bindings[9]
            );
        // The cast throws ClassCastException unless the layout's root view is a ConstraintLayout.
        this.rootLayout = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        // Clears the root's tag before setRootTag records this binding on root.
        this.rootLayout.setTag(null);
        setRootTag(root);
        // Narrows the all-ones starting flag to 1 and requests a rebind.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Only bit 0 is used; any nonzero value counts as pending.
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // Nothing is stored, since no variable fields exist; true comes back for any id.
        boolean variableSet = true;
            return variableSet;
    }

    @Override
    public boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public void executeBindings() {
        synchronized(this) {
            // Resetting to 0 makes hasPendingBindings false until invalidateAll runs again.
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    public  long mDirtyFlags = 0xffffffffffffffffL;
}
