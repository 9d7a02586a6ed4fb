/*
 * Declares the typed view fields for the upload-resource screen and its inflate and bind entry
 * points, all tied to the fragment_upload_resource layout. Overloads without a component use the
 * default component from DataBindingUtil, and a concrete subclass supplies the views through the
 * constructor.
 */
package me.sysavan.widgetx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.ViewDataBinding;

/**
 * Fields are final and set once in the constructor.
 */
public abstract class FragmentUploadResourceBinding extends ViewDataBinding {
  @NonNull
  public final EditText etContent;

  @NonNull
  public final ImageButton ibConfirm;

  @NonNull
  public final ImageView imageView;

  @NonNull
  public final ImageView fileImageView;

  @NonNull
  public final FrameLayout fileLayout;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final TextView tvFileSize;

  /**
   * Three parameters are stored under other names: iv goes to imageView, ivFile to fileImageView
   * and layoutFile to fileLayout. The parameter order must match the order in which the subclass
   * passes its slots.
   */
  public FragmentUploadResourceBinding(Object _bindingComponent, View _root, int _localFieldCount,
      EditText etContent, ImageButton ibConfirm, ImageView iv, ImageView ivFile,
      FrameLayout layoutFile, Toolbar toolbar, TextView tvFileSize) {
    super(_bindingComponent, _root, _localFieldCount);
    this.etContent = etContent;
    this.ibConfirm = ibConfirm;
    this.imageView = iv;
    this.fileImageView = ivFile;
    this.fileLayout = layoutFile;
    this.toolbar = toolbar;
    this.tvFileSize = tvFileSize;
  }

  @NonNull
  public static FragmentUploadResourceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, androidx.databinding.DataBindingUtil.getDefaultComponent());
  }

  /**
   * root may be null; attachToRoot decides whether the view is added to it.
   */
  @NonNull
  public static FragmentUploadResourceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, androidx.databinding.DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentUploadResourceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<FragmentUploadResourceBinding>inflateInternal(inflater, me.sysavan.widgetx.R.layout.fragment_upload_resource, root, attachToRoot, component);
  }

  /**
   * Passes a null root and false, so the view is left without a parent.
   */
  @NonNull
  @Deprecated
  public static FragmentUploadResourceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<FragmentUploadResourceBinding>inflateInternal(inflater, me.sysavan.widgetx.R.layout.fragment_upload_resource, null, false, component);
  }

  /**
   * Binds a view already inflated from this layout, using the default component.
   */
  public static FragmentUploadResourceBinding bind(@NonNull View view) {
    return bind(view, androidx.databinding.DataBindingUtil.getDefaultComponent());
  }

  /**
   * The view must come from fragment_upload_resource for the cast to succeed.
   */
  @Deprecated
  public static FragmentUploadResourceBinding bind(@NonNull View view, @Nullable Object component) {
    return (FragmentUploadResourceBinding)bind(component, view, me.sysavan.widgetx.R.layout.fragment_upload_resource);
  }
}
