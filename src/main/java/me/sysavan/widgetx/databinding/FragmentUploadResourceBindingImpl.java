/*
 * Concrete binding for the upload-resource layout. A static table gives the seven id-only views
 * slots 1 to 7, mapBindings fills an 8-slot array with the root in slot 0, and the constructor
 * casts each slot into the parent's fields. With no variables, includes or observed fields, the
 * dirty bit only marks that a first pass is pending, and executeBindings just clears it.
 */
package me.sysavan.widgetx.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class FragmentUploadResourceBindingImpl extends FragmentUploadResourceBinding  {

    /**
     * Left null because the layout includes nothing.
     */
    @Nullable
    public static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    public static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(me.sysavan.widgetx.R.id.toolbar, 1);
        sViewsWithIds.put(me.sysavan.widgetx.R.id.ib_confirm, 2);
        sViewsWithIds.put(me.sysavan.widgetx.R.id.et_content, 3);
        sViewsWithIds.put(me.sysavan.widgetx.R.id.iv, 4);
        sViewsWithIds.put(me.sysavan.widgetx.R.id.layout_file, 5);
        sViewsWithIds.put(me.sysavan.widgetx.R.id.iv_file, 6);
        sViewsWithIds.put(me.sysavan.widgetx.R.id.tv_file_size, 7);
    }
    // views
    @NonNull
    public final android.widget.LinearLayout mboundView0;

    /**
     * 8 is one more than the highest slot, 7.
     */
    public FragmentUploadResourceBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 8, sIncludes, sViewsWithIds));
    }
    /**
     * Slots are passed in the parent constructor's order, not slot order: 3 for the edit text
     * first, then 2, 4, 6, 5, 1 and 7.
     */
    public FragmentUploadResourceBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.EditText) bindings[3]
            , (android.widget.ImageButton) bindings[2]
            , (android.widget.ImageView) bindings[4]
            , (android.widget.ImageView) bindings[6]
            , (android.widget.FrameLayout) bindings[5]
            , (androidx.appcompat.widget.Toolbar) bindings[1]
            , (android.widget.TextView) bindings[7]
            );
        // Clearing the root's tag frees the tag that mapBindings used to find it.
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        // Tags the root so later lookups return this binding; invalidateAll follows, so the flag
        // is set only once all fields exist.
        setRootTag(root);
        invalidateAll();
    }

    /**
     * Replaces any earlier value, such as the initial all-ones, with the single bit 0x1.
     */
    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    /**
     * True only between invalidateAll and the next executeBindings.
     */
    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stores nothing and returns true for any id.
     */
    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
            return variableSet;
    }

    /**
     * Always false, since no fields are observed.
     */
    @Override
    public boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    /**
     * Only clears the flag; no view is written.
     */
    @Override
    public void executeBindings() {
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    public  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): null
    flag mapping end*/
}
