/*
 * Exposes the views of the fragment_popup_edit layout as final fields, so callers reach them
 * without findViewById. The views are a delete button, four ProgressView controls, three
 * RadioGroups with their RadioButtons, and two RecyclerViews with their titles. Callers get
 * instances through the static inflate and bind methods, which hand the fixed layout id and a
 * binding component to ViewDataBinding. The overloads without a component argument fill in
 * DataBindingUtil's default component and delegate to the deprecated overloads that take one.
 * FragmentPopupEditBindingImpl finds the views and supplies each one to the constructor.
 */
package me.sysavan.widgetx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;

import me.sysavan.widgetx.view.ProgressView;

public abstract class FragmentPopupEditBinding extends androidx.databinding.ViewDataBinding {
  @NonNull
  public final com.google.android.material.button.MaterialButton btnDelete;

  @NonNull
  public final ProgressView layoutColumn;

  @NonNull
  public final ProgressView layoutRadius;

  @NonNull
  public final ProgressView layoutRow;

  @NonNull
  public final ProgressView layoutTextSize;

  @NonNull
  public final android.widget.RadioButton rbBlur;

  @NonNull
  public final android.widget.RadioButton rbBorder;

  @NonNull
  public final android.widget.RadioButton rbEmpty;

  @NonNull
  public final android.widget.RadioButton rbHorizontal;

  @NonNull
  public final android.widget.RadioButton rbTextColorBlack;

  @NonNull
  public final android.widget.RadioButton rbTextColorWhite;

  @NonNull
  public final android.widget.RadioButton rbVertical;

  @NonNull
  public final android.widget.RadioGroup rgBackground;

  @NonNull
  public final android.widget.RadioGroup rgDirection;

  @NonNull
  public final android.widget.RadioGroup rgTextColor;

  @NonNull
  public final androidx.recyclerview.widget.RecyclerView rvSelectedApp;

  @NonNull
  public final androidx.recyclerview.widget.RecyclerView rvUnselectedApp;

  @NonNull
  public final android.widget.TextView tvTitleSelectedApp;

  @NonNull
  public final android.widget.TextView tvTitleUnselectedApp;

  /**
   * Stores each view argument in the field of the same name, and passes _bindingComponent, _root
   * and _localFieldCount straight to ViewDataBinding; FragmentPopupEditBindingImpl passes 0 for
   * _localFieldCount and its onFieldChange never reports a change.
   */
  public FragmentPopupEditBinding(Object _bindingComponent, View _root, int _localFieldCount,
      MaterialButton btnDelete, ProgressView layoutColumn, ProgressView layoutRadius,
      ProgressView layoutRow, ProgressView layoutTextSize, RadioButton rbBlur,
      RadioButton rbBorder, RadioButton rbEmpty, RadioButton rbHorizontal,
      RadioButton rbTextColorBlack, RadioButton rbTextColorWhite, RadioButton rbVertical,
      RadioGroup rgBackground, RadioGroup rgDirection, RadioGroup rgTextColor,
      RecyclerView rvSelectedApp, RecyclerView rvUnselectedApp, TextView tvTitleSelectedApp,
      TextView tvTitleUnselectedApp) {
    super(_bindingComponent, _root, _localFieldCount);
    this.btnDelete = btnDelete;
    this.layoutColumn = layoutColumn;
    this.layoutRadius = layoutRadius;
    this.layoutRow = layoutRow;
    this.layoutTextSize = layoutTextSize;
    this.rbBlur = rbBlur;
    this.rbBorder = rbBorder;
    this.rbEmpty = rbEmpty;
    this.rbHorizontal = rbHorizontal;
    this.rbTextColorBlack = rbTextColorBlack;
    this.rbTextColorWhite = rbTextColorWhite;
    this.rbVertical = rbVertical;
    this.rgBackground = rgBackground;
    this.rgDirection = rgDirection;
    this.rgTextColor = rgTextColor;
    this.rvSelectedApp = rvSelectedApp;
    this.rvUnselectedApp = rvUnselectedApp;
    this.tvTitleSelectedApp = tvTitleSelectedApp;
    this.tvTitleUnselectedApp = tvTitleUnselectedApp;
  }

  /**
   * Inflates under root with the default component; per LayoutInflater, the tree is attached to
   * root only when attachToRoot is true.
   */
  @NonNull
  public static FragmentPopupEditBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, androidx.databinding.DataBindingUtil.getDefaultComponent());
  }

  /**
   * Inflates with no parent and without attaching, so the caller must add the returned root to a
   * view hierarchy itself.
   */
  @NonNull
  public static FragmentPopupEditBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, androidx.databinding.DataBindingUtil.getDefaultComponent());
  }

  /**
   * Every inflate overload ends here or in the two-argument form below; it passes the fixed layout
   * id and the given component to inflateInternal, and the explicit type argument types the
   * result.
   */
  @Deprecated
  @NonNull
  public static FragmentPopupEditBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot, @Nullable Object component) {
    return androidx.databinding.ViewDataBinding.<FragmentPopupEditBinding>inflateInternal(inflater, me.sysavan.widgetx.R.layout.fragment_popup_edit, root, attachToRoot, component);
  }

  /**
   * Same as the four-argument form, with a null parent and attachToRoot false.
   */
  @Deprecated
  @NonNull
  public static FragmentPopupEditBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
    return androidx.databinding.ViewDataBinding.<FragmentPopupEditBinding>inflateInternal(inflater, me.sysavan.widgetx.R.layout.fragment_popup_edit, null, false, component);
  }

  public static FragmentPopupEditBinding bind(@NonNull View view) {
    return bind(view, androidx.databinding.DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentPopupEditBinding bind(@NonNull View view, @Nullable Object component) {
    // Asks ViewDataBinding.bind for the binding of view under the fixed layout id and casts the
    // result to this type.
    return (FragmentPopupEditBinding)bind(component, view, me.sysavan.widgetx.R.layout.fragment_popup_edit);
  }
}
