/*
 * Declares the typed view fields for the text-origin screen and the static entry points that
 * create it. Every inflate overload ends in inflateInternal with the fragment_text_origin layout,
 * and the bind overloads wrap a view that is already inflated. Overloads without a component fall
 * back to the default component from DataBindingUtil, and a concrete subclass fills the fields
 * through the constructor.
 */
package me.sysavan.widgetx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

/**
 * Abstract base; its fields are final and set once in the constructor, so callers can read them as
 * soon as inflate or bind returns.
 */
public abstract class FragmentTextOriginBinding extends ViewDataBinding {
  @NonNull
  public final Button btnAllText;

  @NonNull
  public final Button btnDelete;

  @NonNull
  public final ImageButton ibConfirm;

  @NonNull
  public final TextInputEditText tietAuthor;

  @NonNull
  public final TextInputEditText tietContent;

  @NonNull
  public final TextInputEditText tietInterval;

  @NonNull
  public final TextInputEditText tietTitle;

  @NonNull
  public final TextInputEditText tietUrl;

  @NonNull
  public final TextInputLayout tilAuthor;

  @NonNull
  public final TextInputLayout tilContent;

  @NonNull
  public final TextInputLayout tilInterval;

  @NonNull
  public final TextInputLayout tilTitle;

  @NonNull
  public final TextInputLayout tilUrl;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final TextView tvAuthor;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final TextView tvWebsite;

  /**
   * Every view is stored as given; the parameter order is the order in which the subclass passes
   * its slots, so the two must change together.
   */
  public FragmentTextOriginBinding(Object _bindingComponent, View _root, int _localFieldCount,
      Button btnAllText, Button btnDelete, ImageButton ibConfirm, TextInputEditText tietAuthor,
      TextInputEditText tietContent, TextInputEditText tietInterval, TextInputEditText tietTitle,
      TextInputEditText tietUrl, TextInputLayout tilAuthor, TextInputLayout tilContent,
      TextInputLayout tilInterval, TextInputLayout tilTitle, TextInputLayout tilUrl, Toolbar toolbar,
      TextView tvAuthor, TextView tvTitle, TextView tvWebsite) {
    // _localFieldCount tells the base how many observed fields to track.
    super(_bindingComponent, _root, _localFieldCount);
    this.btnAllText = btnAllText;
    this.btnDelete = btnDelete;
    this.ibConfirm = ibConfirm;
    this.tietAuthor = tietAuthor;
    this.tietContent = tietContent;
    this.tietInterval = tietInterval;
    this.tietTitle = tietTitle;
    this.tietUrl = tietUrl;
    this.tilAuthor = tilAuthor;
    this.tilContent = tilContent;
    this.tilInterval = tilInterval;
    this.tilTitle = tilTitle;
    this.tilUrl = tilUrl;
    this.toolbar = toolbar;
    this.tvAuthor = tvAuthor;
    this.tvTitle = tvTitle;
    this.tvWebsite = tvWebsite;
  }

  /**
   * Inflates without a parent, using the default component.
   */
  @NonNull
  public static FragmentTextOriginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, androidx.databinding.DataBindingUtil.getDefaultComponent());
  }

  /**
   * With attachToRoot true the inflated view is added to root; if root is null, nothing is
   * attached.
   */
  @NonNull
  public static FragmentTextOriginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, androidx.databinding.DataBindingUtil.getDefaultComponent());
  }

  /**
   * Both deprecated overloads reach inflateInternal with the same layout id, so the returned
   * binding always matches fragment_text_origin.
   */
  @NonNull
  @Deprecated
  public static FragmentTextOriginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<FragmentTextOriginBinding>inflateInternal(inflater, me.sysavan.widgetx.R.layout.fragment_text_origin, root, attachToRoot, component);
  }

  /**
   * Passes a null root and false, so the view gets no parent and no layout params from one.
   */
  @NonNull
  @Deprecated
  public static FragmentTextOriginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<FragmentTextOriginBinding>inflateInternal(inflater, me.sysavan.widgetx.R.layout.fragment_text_origin, null, false, component);
  }

  /**
   * Binds a view already inflated from this layout, using the default component.
   */
  public static FragmentTextOriginBinding bind(@NonNull View view) {
    return bind(view, androidx.databinding.DataBindingUtil.getDefaultComponent());
  }

  /**
   * Casts the result of the base bind; the view must come from fragment_text_origin for the base
   * to produce this type.
   */
  @Deprecated
  public static FragmentTextOriginBinding bind(@NonNull View view, @Nullable Object component) {
    return (FragmentTextOriginBinding)bind(component, view, me.sysavan.widgetx.R.layout.fragment_text_origin);
  }
}
