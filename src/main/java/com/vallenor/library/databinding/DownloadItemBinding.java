/*
 * Typed view holder and factory for the listitem_download_item_layout layout: title, area and
 * details texts, a checkbox, a status glyph text, a progress bar and a divider inside a
 * ConstraintLayout card. Inflate overloads without a component argument supply DataBindingUtil's
 * default and defer to the deprecated ones, which call ViewDataBinding.inflateInternal with this
 * layout id. Bind overloads attach a binding to a view tree that already exists. The protected
 * constructor is the only place the final fields are filled.
 */
package com.vallenor.library.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.vallenor.library.R;

public abstract class DownloadItemBinding extends ViewDataBinding {
  @NonNull
  public final TextView area;

  @NonNull
  public final ConstraintLayout cardContent;

  @NonNull
  public final CheckBox checkbox;

  @NonNull
  public final TextView details;

  /**
   * The divider is typed as a plain View, so any view class carrying this id in the layout fits.
   */
  @NonNull
  public final View divider;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextView statusGlyph;

  @NonNull
  public final TextView title;

  /**
   * Callers pass views by position, and four parameters are TextView, so swapping two of them
   * still compiles but binds the wrong views.
   */
  protected DownloadItemBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView area, ConstraintLayout cardContent, CheckBox checkbox, TextView details,
      View divider, ProgressBar progressBar, TextView statusGlyph, TextView title) {
    super(_bindingComponent, _root, _localFieldCount);
    this.area = area;
    this.cardContent = cardContent;
    this.checkbox = checkbox;
    this.details = details;
    this.divider = divider;
    this.progressBar = progressBar;
    this.statusGlyph = statusGlyph;
    this.title = title;
  }

  @NonNull
  public static DownloadItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static DownloadItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // A null parent with attachToRoot false returns an unattached row.
    return ViewDataBinding.<DownloadItemBinding>inflateInternal(inflater, R.layout.listitem_download_item_layout, null, false, component);
  }

  @NonNull
  public static DownloadItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static DownloadItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<DownloadItemBinding>inflateInternal(inflater, R.layout.listitem_download_item_layout, root, attachToRoot, component);
  }

  public static DownloadItemBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static DownloadItemBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast throws ClassCastException if the binding made for the view is not a
    // DownloadItemBinding.
    return (DownloadItemBinding)bind(component, view, R.layout.listitem_download_item_layout);
  }
}
