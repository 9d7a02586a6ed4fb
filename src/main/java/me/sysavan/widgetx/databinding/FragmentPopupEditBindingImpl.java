/*
 * Concrete binding for fragment_popup_edit: it finds the layout's views once, passes them to the
 * parent's fields, and keeps a dirty-flag word that records whether a rebind is pending. A static
 * table gives each view id a slot number. The first constructor has mapBindings fill an array by
 * that table, and the second casts each slot to its field type. The class has no variable fields
 * and observes no fields, so executeBindings only clears the flag and writes nothing to the views.
 */
package me.sysavan.widgetx.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class FragmentPopupEditBindingImpl extends FragmentPopupEditBinding {

    @Nullable
    public static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    public static final android.util.SparseIntArray sViewsWithIds;
    static {
        // There are no included layouts for mapBindings to resolve.
        sIncludes = null;
        // Slot numbers here must match the bindings[] indices read in the array constructor; slot
        // 0 belongs to the root view, so numbering starts at 1.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(me.sysavan.widgetx.R.id.tv_title_selected_app, 1);
        sViewsWithIds.put(me.sysavan.widgetx.R.id.rv_selected_app, 2);
        sViewsWithIds.put(me.sysavan.widgetx.R.id.tv_title_unselected_app, 3);
        sViewsWithIds.put(me.sysavan.widgetx.R.id.rv_unselected_app, 4);
        sViewsWithIds.put(me.sysavan.widgetx.R.id.rg_direction, 5);
        sViewsWithIds.put(me.sysavan.widgetx.R.id.rb_horizontal, 6);
        sViewsWithIds.put(me.sysavan.widgetx.R.id.rb_vertical, 7);
        sViewsWithIds.put(me.sysavan.widgetx.R.id.layout_column, 8);
        sViewsWithIds.put(me.sysavan.widgetx.R.id.layout_row, 9);
        sViewsWithIds.put(me.sysavan.widgetx.R.id.layout_text_size, 10);
        sViewsWithIds.put(me.sysavan.widgetx.R.id.rg_text_color, 11);
        sViewsWithIds.put(me.sysavan.widgetx.R.id.rb_text_color_white, 12);
        sViewsWithIds.put(me.sysavan.widgetx.R.id.rb_text_color_black, 13);
        sViewsWithIds.put(me.sysavan.widgetx.R.id.rg_background, 14);
        sViewsWithIds.put(me.sysavan.widgetx.R.id.rb_empty, 15);
        sViewsWithIds.put(me.sysavan.widgetx.R.id.rb_border, 16);
        sViewsWithIds.put(me.sysavan.widgetx.R.id.rb_blur, 17);
        sViewsWithIds.put(me.sysavan.widgetx.R.id.layout_radius, 18);
        // The highest slot is 19, which is why mapBindings is asked for 20 entries.
        sViewsWithIds.put(me.sysavan.widgetx.R.id.btn_delete, 19);
    }
    @NonNull
    public final androidx.constraintlayout.widget.ConstraintLayout rootLayout;

    public FragmentPopupEditBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings searches the tree under root and returns a 20-entry array, with the root at
        // slot 0 and each mapped view at its slot from sViewsWithIds.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 20, sIncludes, sViewsWithIds));
    }
    public FragmentPopupEditBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Arguments follow the parent constructor's parameter order, not slot order, so each index
        // comes from sViewsWithIds; for example, btnDelete is R.id.btn_delete, put at slot 19, so
        // it reads bindings[19], while layoutColumn reads slot 8. The 0 is the local field count.
        super(bindingComponent, root, 0
            , (com.google.android.material.button.MaterialButton) bindings[19]
            , (me.sysavan.widgetx.view.ProgressView) bindings[8]
            , (me.sysavan.widgetx.view.ProgressView) bindings[18]
            , (me.sysavan.widgetx.view.ProgressView) bindings[9]
            , (me.sysavan.widgetx.view.ProgressView) bindings[10]
            , (android.widget.RadioButton) bindings[17]
            , (android.widget.RadioButton) bindings[16]
            , (android.widget.RadioButton) bindings[15]
            , (android.widget.RadioButton) bindings[6]
            , (android.widget.RadioButton) bindings[13]
            , (android.widget.RadioButton) bindings[12]
            , (android.widget.RadioButton) bindings[7]
            , (android.widget.RadioGroup) bindings[14]
            , (android.widget.RadioGroup) bindings[5]
            , (android.widget.RadioGroup) bindings[11]
            , (androidx.recyclerview.widget.RecyclerView) bindings[2]
            , (androidx.recyclerview.widget.RecyclerView) bindings[4]
            , (android.widget.TextView) bindings[1]
            , (android.widget.TextView) bindings[3]
            );
        // The cast throws ClassCastException if the layout's root view is not a ConstraintLayout.
        this.rootLayout = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        // Clears the root view's tag; setRootTag then records this binding on root, so bind can
        // find it for the same view.
        this.rootLayout.setTag(null);
        setRootTag(root);
        // Replaces the all-ones starting value of mDirtyFlags with 1 and requests a rebind, so the
        // first executeBindings clears it.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Any nonzero value marks a rebind as pending; only bit 0 is ever set.
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Reads the flag under the same lock that invalidateAll and executeBindings hold while
            // writing it.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // The class has no variable fields, so nothing is stored and true is returned for every
        // variableId and value.
        boolean variableSet = true;
            return variableSet;
    }

    @Override
    public boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Returning false reports that no field change needs a rebind.
        return false;
    }

    @Override
    public void executeBindings() {
        synchronized(this) {
            // Clearing to 0 makes hasPendingBindings return false until the next invalidateAll.
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    public  long mDirtyFlags = 0xffffffffffffffffL;
}
