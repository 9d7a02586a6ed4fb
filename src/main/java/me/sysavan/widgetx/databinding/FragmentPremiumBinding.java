/*
 * Gives typed access to the thirteen id-bearing views of the fragment_premium layout, among them a
 * Toolbar, four Buttons, a ViewPager2, a ContentLoadingProgressBar and the ConstraintLayout
 * helpers Barrier and Group. Callers obtain instances through the static inflate and bind methods.
 * The overloads without a component argument fill in DataBindingUtil's default component and
 * delegate to the deprecated ones, which pass the fixed layout id to ViewDataBinding.
 * FragmentPremiumBindingImpl finds the views and supplies them to the constructor.
 */
package me.sysavan.widgetx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.Group;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.viewpager2.widget.ViewPager2;

public abstract class FragmentPremiumBinding extends androidx.databinding.ViewDataBinding {
  /**
   * Barrier and Group are ConstraintLayout helpers; a Group's visibility applies to every view it
   * references.
   */
  @NonNull
  public final androidx.constraintlayout.widget.Barrier barrierPro;

  @NonNull
  public final android.widget.Button btnActivationCode;

  @NonNull
  public final android.widget.Button btnForever;

  @NonNull
  public final android.widget.Button btnMonth;

  @NonNull
  public final android.widget.Button btnYear;

  @NonNull
  public final androidx.constraintlayout.widget.Group groupPremium;

  @NonNull
  public final android.widget.ImageView ivProIcon;

  @NonNull
  public final androidx.core.widget.ContentLoadingProgressBar loading;

  @NonNull
  public final android.widget.Space space;

  @NonNull
  public final androidx.appcompat.widget.Toolbar toolbar;

  @NonNull
  public final android.widget.TextView tvExpireTime;

  @NonNull
  public final android.widget.TextView tvProInfo;

  @NonNull
  public final androidx.viewpager2.widget.ViewPager2 viewPager;

  /**
   * Assigns each view to the field of the same name, in parameter order, without null checks; the
   * four Buttons share a type, so swapped arguments would still compile.
   */
  public FragmentPremiumBinding(Object _bindingComponent, View _root, int _localFieldCount,
      Barrier barrierPro, Button btnActivationCode, Button btnForever, Button btnMonth,
      Button btnYear, Group groupPremium, ImageView ivProIcon, ContentLoadingProgressBar loading,
      Space space, Toolbar toolbar, TextView tvExpireTime, TextView tvProInfo,
      ViewPager2 viewPager) {
    super(_bindingComponent, _root, _localFieldCount);
    this.barrierPro = barrierPro;
    this.btnActivationCode = btnActivationCode;
    this.btnForever = btnForever;
    this.btnMonth = btnMonth;
    this.btnYear = btnYear;
    this.groupPremium = groupPremium;
    this.ivProIcon = ivProIcon;
    this.loading = loading;
    this.space = space;
    this.toolbar = toolbar;
    this.tvExpireTime = tvExpireTime;
    this.tvProInfo = tvProInfo;
    this.viewPager = viewPager;
  }

  /**
   * Inflates under root with the default component, attaching the tree only when attachToRoot is
   * true.
   */
  @NonNull
  public static FragmentPremiumBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, androidx.databinding.DataBindingUtil.getDefaultComponent());
  }

  /**
   * Inflates with no parent and without attaching.
   */
  @NonNull
  public static FragmentPremiumBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, androidx.databinding.DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static FragmentPremiumBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot, @Nullable Object component) {
    // The layout id is fixed, so every inflate overload yields the fragment_premium tree.
    return androidx.databinding.ViewDataBinding.<FragmentPremiumBinding>inflateInternal(inflater, me.sysavan.widgetx.R.layout.fragment_premium, root, attachToRoot, component);
  }

  @Deprecated
  @NonNull
  public static FragmentPremiumBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
    return androidx.databinding.ViewDataBinding.<FragmentPremiumBinding>inflateInternal(inflater, me.sysavan.widgetx.R.layout.fragment_premium, null, false, component);
  }

  public static FragmentPremiumBinding bind(@NonNull View view) {
    return bind(view, androidx.databinding.DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentPremiumBinding bind(@NonNull View view, @Nullable Object component) {
    // Casts the result of ViewDataBinding.bind for view under the fixed layout id.
    return (FragmentPremiumBinding)bind(component, view, me.sysavan.widgetx.R.layout.fragment_premium);
  }
}
