/*
 * Binds the text-element options screen: a static table gives each laid-out view a slot in a
 * 40-entry array, the constructors cast those slots into typed fields, and eight included
 * progress-panel bindings are attached as children. One long of dirty bits tracks pending work,
 * and each child's change handler ORs in its own bit. invalidateAll instead replaces the bits with
 * 0x100 and also invalidates every child. executeBindings clears the bits and then runs each
 * child's bindings, while hasPendingBindings and setLifecycleOwner fan out over the same eight
 * children. Every field comes from the array that mapBindings fills, so that call must run before
 * any field is read.
 */
package me.sysavan.widgetx.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Concrete binding for the options layout; it stores no variables, so its only live work is
 * coordinating the included panels and its own dirty bits.
 */
public class FragmentTextElementOptionBindingImpl extends FragmentTextElementOptionBinding  {

    /**
     * Lists which slots hold included layouts and which container view hosts them.
     */
    @Nullable
    public static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    /**
     * Maps resource ids of views that are reached only by id to their slot numbers.
     */
    @Nullable
    public static final android.util.SparseIntArray sViewsWithIds;
    static {
        // The 40 here and the 40 passed to mapBindings must agree, since both describe the same
        // array of slots 0 to 39.
        sIncludes = new androidx.databinding.ViewDataBinding.IncludedLayouts(40);
        // The view in slot 1 hosts six includes of the same panel layout, placed into slots 3 to 7
        // and 10; the three arrays are read by position, so they must keep the same length and
        // order.
        sIncludes.setIncludes(1, 
            new String[] {"layout_progress_panel", "layout_progress_panel", "layout_progress_panel", "layout_progress_panel", "layout_progress_panel", "layout_progress_panel"},
            new int[] {3, 4, 5, 6, 7, 10},
            new int[] {me.sysavan.widgetx.R.layout.layout_progress_panel, me.sysavan.widgetx.R.layout.layout_progress_panel, me.sysavan.widgetx.R.layout.layout_progress_panel, me.sysavan.widgetx.R.layout.layout_progress_panel, me.sysavan.widgetx.R.layout.layout_progress_panel, me.sysavan.widgetx.R.layout.layout_progress_panel});
        // Slot 2 hosts two more panel includes in slots 8 and 9, for eight included panels in
        // total.
        sIncludes.setIncludes(2, 
            new String[] {"layout_progress_panel", "layout_progress_panel"},
            new int[] {8, 9},
            new int[] {me.sysavan.widgetx.R.layout.layout_progress_panel, me.sysavan.widgetx.R.layout.layout_progress_panel});
        // Id-only views take slots 11 to 39, after the containers in slots 0 to 2 and the includes
        // in 3 to 10, so no slot is used twice.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(me.sysavan.widgetx.R.id.tv_pivot, 11);
        sViewsWithIds.put(me.sysavan.widgetx.R.id.sc_pivot, 12);
        sViewsWithIds.put(me.sysavan.widgetx.R.id.layout_shadow_color, 13);
        sViewsWithIds.put(me.sysavan.widgetx.R.id.tv_shadow_color, 14);
        sViewsWithIds.put(me.sysavan.widgetx.R.id.view_shadow_color, 15);
        sViewsWithIds.put(me.sysavan.widgetx.R.id.layout_align, 16);
        sViewsWithIds.put(me.sysavan.widgetx.R.id.toggle_group_align, 17);
        sViewsWithIds.put(me.sysavan.widgetx.R.id.mb_left, 18);
        sViewsWithIds.put(me.sysavan.widgetx.R.id.mb_center, 19);
        sViewsWithIds.put(me.sysavan.widgetx.R.id.mb_right, 20);
        sViewsWithIds.put(me.sysavan.widgetx.R.id.layout_text_color, 21);
        sViewsWithIds.put(me.sysavan.widgetx.R.id.tv_text_color, 22);
        sViewsWithIds.put(me.sysavan.widgetx.R.id.view_color, 23);
        sViewsWithIds.put(me.sysavan.widgetx.R.id.layout_style, 24);
        sViewsWithIds.put(me.sysavan.widgetx.R.id.cb_bold, 25);
        sViewsWithIds.put(me.sysavan.widgetx.R.id.cb_italic, 26);
        sViewsWithIds.put(me.sysavan.widgetx.R.id.cb_underline, 27);
        sViewsWithIds.put(me.sysavan.widgetx.R.id.layout_edit, 28);
        sViewsWithIds.put(me.sysavan.widgetx.R.id.btn_edit, 29);
        sViewsWithIds.put(me.sysavan.widgetx.R.id.btn_origin, 30);
        sViewsWithIds.put(me.sysavan.widgetx.R.id.btn_typeface, 31);
        sViewsWithIds.put(me.sysavan.widgetx.R.id.ll_move, 32);
        sViewsWithIds.put(me.sysavan.widgetx.R.id.btn_up, 33);
        sViewsWithIds.put(me.sysavan.widgetx.R.id.btn_top, 34);
        sViewsWithIds.put(me.sysavan.widgetx.R.id.btn_bottom, 35);
        sViewsWithIds.put(me.sysavan.widgetx.R.id.btn_down, 36);
        sViewsWithIds.put(me.sysavan.widgetx.R.id.ll, 37);
        sViewsWithIds.put(me.sysavan.widgetx.R.id.btn_remove, 38);
        sViewsWithIds.put(me.sysavan.widgetx.R.id.btn_action, 39);
    }
    // views
    @NonNull
    public final me.sysavan.widgetx.view.NestedScrollableHost mboundView0;
    @NonNull
    public final me.sysavan.widgetx.view.StateRelativeLayout mboundView1;

    /**
     * Builds the slot array from the inflated tree and hands it to the array constructor; root
     * must be the view inflated for this layout so its ids resolve to the slots above.
     */
    public FragmentTextElementOptionBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 40, sIncludes, sViewsWithIds));
    }
    /**
     * Each argument is cast from a fixed slot, so a slot number changed in the tables above must
     * be changed here too; the 8 is the count of observed local fields, one for each panel handled
     * in onFieldChange.
     */
    public FragmentTextElementOptionBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 8
            , (androidx.appcompat.widget.AppCompatButton) bindings[39]
            , (androidx.appcompat.widget.AppCompatButton) bindings[35]
            , (androidx.appcompat.widget.AppCompatButton) bindings[36]
            , (androidx.appcompat.widget.AppCompatButton) bindings[29]
            , (androidx.appcompat.widget.AppCompatButton) bindings[30]
            , (androidx.appcompat.widget.AppCompatButton) bindings[38]
            , (androidx.appcompat.widget.AppCompatButton) bindings[34]
            , (androidx.appcompat.widget.AppCompatButton) bindings[31]
            , (androidx.appcompat.widget.AppCompatButton) bindings[33]
            , (android.widget.CheckBox) bindings[25]
            , (android.widget.CheckBox) bindings[26]
            , (android.widget.CheckBox) bindings[27]
            , (android.widget.FrameLayout) bindings[16]
            , (android.widget.LinearLayout) bindings[28]
            , (android.widget.LinearLayout) bindings[2]
            , (me.sysavan.widgetx.databinding.LayoutProgressPanelBinding) bindings[8]
            , (me.sysavan.widgetx.databinding.LayoutProgressPanelBinding) bindings[9]
            , (me.sysavan.widgetx.databinding.LayoutProgressPanelBinding) bindings[7]
            , (me.sysavan.widgetx.databinding.LayoutProgressPanelBinding) bindings[10]
            , (android.widget.FrameLayout) bindings[13]
            , (android.widget.FrameLayout) bindings[24]
            , (android.widget.FrameLayout) bindings[21]
            , (me.sysavan.widgetx.databinding.LayoutProgressPanelBinding) bindings[3]
            , (me.sysavan.widgetx.databinding.LayoutProgressPanelBinding) bindings[4]
            , (me.sysavan.widgetx.databinding.LayoutProgressPanelBinding) bindings[5]
            , (me.sysavan.widgetx.databinding.LayoutProgressPanelBinding) bindings[6]
            , (android.widget.LinearLayout) bindings[37]
            , (android.widget.LinearLayout) bindings[32]
            , (com.google.android.material.button.MaterialButton) bindings[19]
            , (com.google.android.material.button.MaterialButton) bindings[18]
            , (com.google.android.material.button.MaterialButton) bindings[20]
            , (androidx.appcompat.widget.SwitchCompat) bindings[12]
            , (com.google.android.material.button.MaterialButtonToggleGroup) bindings[17]
            , (android.widget.TextView) bindings[11]
            , (android.widget.TextView) bindings[14]
            , (android.widget.TextView) bindings[22]
            , (android.widget.TextView) bindings[23]
            , (android.widget.TextView) bindings[15]
            );
        // The tags on container views are only needed by mapBindings to find them; clearing them
        // leaves the tag free for other use.
        this.layoutPivot.setTag(null);
        // Registers each included panel as contained by this binding, tying its rebinds to this
        // parent.
        setContainedBinding(this.layoutPivotX);
        setContainedBinding(this.layoutPivotY);
        setContainedBinding(this.layoutRotation);
        setContainedBinding(this.layoutShadow);
        setContainedBinding(this.layoutTextSize);
        setContainedBinding(this.layoutWidth);
        setContainedBinding(this.layoutX);
        setContainedBinding(this.layoutY);
        // The root in slot 0 and the container in slot 1 are kept only in this class, not in the
        // parent.
        this.mboundView0 = (me.sysavan.widgetx.view.NestedScrollableHost) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView1 = (me.sysavan.widgetx.view.StateRelativeLayout) bindings[1];
        this.mboundView1.setTag(null);
        // Tags the root with this binding once the fields are set, so later lookups of the root
        // return this instance.
        setRootTag(root);
        // Must come last, when every panel field is non-null, because invalidateAll touches all
        // eight panels.
        invalidateAll();
    }

    /**
     * Replaces rather than ORs the flags with bit 8 (0x100): for example, pending 0x3 from width
     * and x changes becomes 0x100, and the initial all-ones value is likewise overwritten.
     */
    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x100L;
        }
        // Each panel is invalidated too, so every child has work pending when the next pass runs.
        this.layoutTextSize.invalidateAll();
        this.layoutWidth.invalidateAll();
        this.layoutX.invalidateAll();
        this.layoutY.invalidateAll();
        this.layoutRotation.invalidateAll();
        this.layoutPivotX.invalidateAll();
        this.layoutPivotY.invalidateAll();
        this.layoutShadow.invalidateAll();
        // Requested after the flags and children are updated, so the pass sees both.
        requestRebind();
    }

    /**
     * Reports pending work if this binding's own bits are set or any panel still has pending
     * bindings.
     */
    @Override
    public boolean hasPendingBindings() {
        // Own flags are read under the same lock the writers use; the child checks run outside it.
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        // Returns at the first child with work, so later panels are not queried once one answers
        // true.
        if (this.layoutTextSize.hasPendingBindings()) {
            return true;
        }
        if (this.layoutWidth.hasPendingBindings()) {
            return true;
        }
        if (this.layoutX.hasPendingBindings()) {
            return true;
        }
        if (this.layoutY.hasPendingBindings()) {
            return true;
        }
        if (this.layoutRotation.hasPendingBindings()) {
            return true;
        }
        if (this.layoutPivotX.hasPendingBindings()) {
            return true;
        }
        if (this.layoutPivotY.hasPendingBindings()) {
            return true;
        }
        if (this.layoutShadow.hasPendingBindings()) {
            return true;
        }
        // Reached only when the flags are 0 and all eight panels report nothing pending.
        return false;
    }

    /**
     * Stores nothing and returns true for any id and value, including null.
     */
    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
            return variableSet;
    }

    /**
     * Passes the owner on to all eight panels so they follow the same lifecycle as this binding.
     */
    @Override
    public void setLifecycleOwner(@Nullable androidx.lifecycle.LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        this.layoutTextSize.setLifecycleOwner(lifecycleOwner);
        this.layoutWidth.setLifecycleOwner(lifecycleOwner);
        this.layoutX.setLifecycleOwner(lifecycleOwner);
        this.layoutY.setLifecycleOwner(lifecycleOwner);
        this.layoutRotation.setLifecycleOwner(lifecycleOwner);
        this.layoutPivotX.setLifecycleOwner(lifecycleOwner);
        this.layoutPivotY.setLifecycleOwner(lifecycleOwner);
        this.layoutShadow.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    public boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Local ids 0 to 7 each route to one panel's handler; any other id returns false, so no
        // rebind is requested.
        switch (localFieldId) {
            case 0 :
                return onWidthChanged((me.sysavan.widgetx.databinding.LayoutProgressPanelBinding) object, fieldId);
            case 1 :
                return onXChanged((me.sysavan.widgetx.databinding.LayoutProgressPanelBinding) object, fieldId);
            case 2 :
                return onShadowChanged((me.sysavan.widgetx.databinding.LayoutProgressPanelBinding) object, fieldId);
            case 3 :
                return onRotationChanged((me.sysavan.widgetx.databinding.LayoutProgressPanelBinding) object, fieldId);
            case 4 :
                return onPivotXChanged((me.sysavan.widgetx.databinding.LayoutProgressPanelBinding) object, fieldId);
            case 5 :
                return onYChanged((me.sysavan.widgetx.databinding.LayoutProgressPanelBinding) object, fieldId);
            case 6 :
                return onTextSizeChanged((me.sysavan.widgetx.databinding.LayoutProgressPanelBinding) object, fieldId);
            case 7 :
                return onPivotYChanged((me.sysavan.widgetx.databinding.LayoutProgressPanelBinding) object, fieldId);
        }
        return false;
    }
    /**
     * Sets bit 0 only when the panel reports field id 0; any other field id leaves the flags
     * unchanged and returns false. For example, flags 0x20 become 0x21.
     */
    public final boolean onWidthChanged(me.sysavan.widgetx.databinding.LayoutProgressPanelBinding WidthBinding, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    // OR keeps any other bits that are already pending.
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    /**
     * Same pattern with bit 1: flags 0x1 become 0x3.
     */
    public final boolean onXChanged(me.sysavan.widgetx.databinding.LayoutProgressPanelBinding XBinding, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    /**
     * Same pattern with bit 2 (0x4).
     */
    public final boolean onShadowChanged(me.sysavan.widgetx.databinding.LayoutProgressPanelBinding ShadowBinding, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }
    /**
     * Same pattern with bit 3 (0x8).
     */
    public final boolean onRotationChanged(me.sysavan.widgetx.databinding.LayoutProgressPanelBinding RotationBinding, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        return false;
    }
    /**
     * Same pattern with bit 4 (0x10).
     */
    public final boolean onPivotXChanged(me.sysavan.widgetx.databinding.LayoutProgressPanelBinding PivotXBinding, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x10L;
            }
            return true;
        }
        return false;
    }
    /**
     * Same pattern with bit 5 (0x20).
     */
    public final boolean onYChanged(me.sysavan.widgetx.databinding.LayoutProgressPanelBinding YBinding, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x20L;
            }
            return true;
        }
        return false;
    }
    /**
     * Same pattern with bit 6 (0x40).
     */
    public final boolean onTextSizeChanged(me.sysavan.widgetx.databinding.LayoutProgressPanelBinding TextSizeBinding, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x40L;
            }
            return true;
        }
        return false;
    }
    /**
     * Same pattern with bit 7 (0x80); once all eight panels have reported, the flags reach 0xFF.
     */
    public final boolean onPivotYChanged(me.sysavan.widgetx.databinding.LayoutProgressPanelBinding PivotYBinding, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x80L;
            }
            return true;
        }
        return false;
    }

    /**
     * The flag value is not consulted, so every pass executes all eight panels whatever bits were
     * set.
     */
    @Override
    public void executeBindings() {
        // Cleared before the panels run, so a change reported during the pass sets a fresh bit
        // that survives for the next pass instead of being wiped afterwards.
        synchronized(this) {
            mDirtyFlags = 0;
        }
        // Runs each panel's pending bindings in the same order used by invalidateAll.
        executeBindingsOn(layoutTextSize);
        executeBindingsOn(layoutWidth);
        executeBindingsOn(layoutX);
        executeBindingsOn(layoutY);
        executeBindingsOn(layoutRotation);
        executeBindingsOn(layoutPivotX);
        executeBindingsOn(layoutPivotY);
        executeBindingsOn(layoutShadow);
    }
    // dirty flag
    public  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): width
        flag 1 (0x2L): x
        flag 2 (0x4L): shadow
        flag 3 (0x8L): rotation
        flag 4 (0x10L): pivotX
        flag 5 (0x20L): y
        flag 6 (0x40L): textSize
        flag 7 (0x80L): pivotY
        flag 8 (0x100L): null
    flag mapping end*/
}
