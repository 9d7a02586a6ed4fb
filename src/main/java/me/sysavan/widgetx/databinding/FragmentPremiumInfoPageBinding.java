/*
 * Gives typed access to the four id-bearing views of the fragment_premium_info_page layout: a
 * MaterialCardView, an ImageView and two TextViews. Instances come from the static inflate and
 * bind methods, which pass the fixed layout id to ViewDataBinding and use DataBindingUtil's
 * default component when none is given.
 */
package me.sysavan.widgetx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.card.MaterialCardView;

public abstract class FragmentPremiumInfoPageBinding extends androidx.databinding.ViewDataBinding {
  @NonNull
  public final MaterialCardView card;

  @NonNull
  public final TextView cardDesc;

  @NonNull
  public final TextView cardTitle;

  @NonNull
  public final ImageView icon;

  /**
   * Parameter names differ from the fields: iv goes to icon, tvCardDesc to cardDesc and
   * tvCardTitle to cardTitle. The two TextViews share a type, so passing them in the wrong order
   * compiles but swaps title and description.
   */
  public FragmentPremiumInfoPageBinding(Object _bindingComponent, View _root,
      int _localFieldCount, MaterialCardView card, ImageView iv, TextView tvCardDesc,
      TextView tvCardTitle) {
    super(_bindingComponent, _root, _localFieldCount);
    this.card = card;
    this.icon = iv;
    this.cardDesc = tvCardDesc;
    this.cardTitle = tvCardTitle;
  }

  @NonNull
  public static FragmentPremiumInfoPageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Attaches to root only when attachToRoot is true.
    return inflate(inflater, root, attachToRoot, androidx.databinding.DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static FragmentPremiumInfoPageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, androidx.databinding.DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static FragmentPremiumInfoPageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // Every inflate path ends here or in the two-argument form below, which passes a null parent
    // and attachToRoot false.
    return androidx.databinding.ViewDataBinding.<FragmentPremiumInfoPageBinding>inflateInternal(inflater, me.sysavan.widgetx.R.layout.fragment_premium_info_page, root, attachToRoot, component);
  }

  @Deprecated
  @NonNull
  public static FragmentPremiumInfoPageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return androidx.databinding.ViewDataBinding.<FragmentPremiumInfoPageBinding>inflateInternal(inflater, me.sysavan.widgetx.R.layout.fragment_premium_info_page, null, false, component);
  }

  public static FragmentPremiumInfoPageBinding bind(@NonNull View view) {
    return bind(view, androidx.databinding.DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentPremiumInfoPageBinding bind(@NonNull View view, @Nullable Object component) {
    // Casts the binding that ViewDataBinding.bind returns for view under the fixed layout id.
    return (FragmentPremiumInfoPageBinding)bind(component, view, me.sysavan.widgetx.R.layout.fragment_premium_info_page);
  }
}
