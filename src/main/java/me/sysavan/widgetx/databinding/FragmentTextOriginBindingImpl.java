/*
 * Concrete binding for the text-origin layout. A static table gives 17 id-only views slots 1 to
 * 17, mapBindings fills an 18-slot array with the root in slot 0, and the constructor casts each
 * slot into the parent's typed fields. There are no variables, observed fields or included
 * layouts, so the single dirty bit only records that a first pass is pending: invalidateAll sets
 * it and executeBindings clears it.
 */
package me.sysavan.widgetx.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class FragmentTextOriginBindingImpl extends FragmentTextOriginBinding  {

    /**
     * Left null because the layout includes no other layouts.
     */
    @Nullable
    public static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    public static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Slot 0 holds the root, so id-only views start at 1; the highest slot, 17, fixes the
        // array size of 18 used below.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(me.sysavan.widgetx.R.id.toolbar, 1);
        sViewsWithIds.put(me.sysavan.widgetx.R.id.ib_confirm, 2);
        sViewsWithIds.put(me.sysavan.widgetx.R.id.til_title, 3);
        sViewsWithIds.put(me.sysavan.widgetx.R.id.tiet_title, 4);
        sViewsWithIds.put(me.sysavan.widgetx.R.id.til_url, 5);
        sViewsWithIds.put(me.sysavan.widgetx.R.id.tiet_url, 6);
        sViewsWithIds.put(me.sysavan.widgetx.R.id.til_content, 7);
        sViewsWithIds.put(me.sysavan.widgetx.R.id.tiet_content, 8);
        sViewsWithIds.put(me.sysavan.widgetx.R.id.til_author, 9);
        sViewsWithIds.put(me.sysavan.widgetx.R.id.tiet_author, 10);
        sViewsWithIds.put(me.sysavan.widgetx.R.id.til_interval, 11);
        sViewsWithIds.put(me.sysavan.widgetx.R.id.tiet_interval, 12);
        sViewsWithIds.put(me.sysavan.widgetx.R.id.tv_website, 13);
        sViewsWithIds.put(me.sysavan.widgetx.R.id.tv_title, 14);
        sViewsWithIds.put(me.sysavan.widgetx.R.id.tv_author, 15);
        sViewsWithIds.put(me.sysavan.widgetx.R.id.btn_delete, 16);
        sViewsWithIds.put(me.sysavan.widgetx.R.id.btn_all_text, 17);
    }
    // views
    @NonNull
    public final android.widget.FrameLayout mboundView0;

    /**
     * Asks for 18 slots, one more than the highest slot in sViewsWithIds.
     */
    public FragmentTextOriginBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 18, sIncludes, sViewsWithIds));
    }
    /**
     * Zero observed fields are declared; each slot is cast to the type the parent constructor
     * expects, in that constructor's order rather than slot order.
     */
    public FragmentTextOriginBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.Button) bindings[17]
            , (android.widget.Button) bindings[16]
            , (android.widget.ImageButton) bindings[2]
            , (com.google.android.material.textfield.TextInputEditText) bindings[10]
            , (com.google.android.material.textfield.TextInputEditText) bindings[8]
            , (com.google.android.material.textfield.TextInputEditText) bindings[12]
            , (com.google.android.material.textfield.TextInputEditText) bindings[4]
            , (com.google.android.material.textfield.TextInputEditText) bindings[6]
            , (com.google.android.material.textfield.TextInputLayout) bindings[9]
            , (com.google.android.material.textfield.TextInputLayout) bindings[7]
            , (com.google.android.material.textfield.TextInputLayout) bindings[11]
            , (com.google.android.material.textfield.TextInputLayout) bindings[3]
            , (com.google.android.material.textfield.TextInputLayout) bindings[5]
            , (androidx.appcompat.widget.Toolbar) bindings[1]
            , (android.widget.TextView) bindings[15]
            , (android.widget.TextView) bindings[14]
            , (android.widget.TextView) bindings[13]
            );
        // The root frame is kept only here; clearing its tag frees the tag that mapBindings used
        // to find it.
        this.mboundView0 = (android.widget.FrameLayout) bindings[0];
        this.mboundView0.setTag(null);
        // Tags the root with this binding so later lookups return this instance.
        setRootTag(root);
        // Called last, so the flag is set only once all fields exist.
        invalidateAll();
    }

    /**
     * Sets the single bit 0x1, replacing any earlier value such as the initial all-ones.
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
     * Stores nothing and returns true for any id and value.
     */
    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
            return variableSet;
    }

    /**
     * Always false, since there are no observed fields to react to.
     */
    @Override
    public boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    /**
     * Only clears the flag; no view value is written because nothing is bound.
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
