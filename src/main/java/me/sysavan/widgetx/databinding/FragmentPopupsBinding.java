/*
 * Holds the two id-bearing views of the fragment_popups layout, a FrameLayout and a Toolbar, as
 * final fields. Callers get an instance through the static inflate and bind methods. The overloads
 * without a component argument supply DataBindingUtil's default component and pass through to the
 * deprecated ones, which hand the fixed layout id to ViewDataBinding.
 */
package me.sysavan.widgetx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

public abstract class FragmentPopupsBinding extends androidx.databinding.ViewDataBinding {
  @NonNull
  public final FrameLayout listContainer;

  @NonNull
  public final androidx.appcompat.widget.Toolbar toolbar;

  /**
   * Stores the views as given, without null checks; FragmentPopupsBindingImpl supplies them from
   * its slot array.
   */
  public FragmentPopupsBinding(Object _bindingComponent, View _root, int _localFieldCount,
      FrameLayout listContainer, Toolbar toolbar) {
    super(_bindingComponent, _root, _localFieldCount);
    this.listContainer = listContainer;
    this.toolbar = toolbar;
  }

  @NonNull
  public static FragmentPopupsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot) {
    // Attaches the inflated tree to root only when attachToRoot is true.
    return inflate(inflater, root, attachToRoot, androidx.databinding.DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static FragmentPopupsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, androidx.databinding.DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static FragmentPopupsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot, @Nullable Object component) {
    // Every inflate path ends here; the two-argument form below passes a null parent and
    // attachToRoot false.
    return androidx.databinding.ViewDataBinding.<FragmentPopupsBinding>inflateInternal(inflater, me.sysavan.widgetx.R.layout.fragment_popups, root, attachToRoot, component);
  }

  @Deprecated
  @NonNull
  public static FragmentPopupsBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
    return androidx.databinding.ViewDataBinding.<FragmentPopupsBinding>inflateInternal(inflater, me.sysavan.widgetx.R.layout.fragment_popups, null, false, component);
  }

  public static FragmentPopupsBinding bind(@NonNull View view) {
    return bind(view, androidx.databinding.DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentPopupsBinding bind(@NonNull View view, @Nullable Object component) {
    // Looks up the binding for view under the fixed layout id and casts it.
    return (FragmentPopupsBinding)bind(component, view, me.sysavan.widgetx.R.layout.fragment_popups);
  }
}
