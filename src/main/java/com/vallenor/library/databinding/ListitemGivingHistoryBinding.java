/*
 * Binds one giving-history row showing currency, amount, date, source and status, and fund. bind
 * just calls the constructor, which resolves each field through find. The first absent id throws
 * and aborts construction, so no partly filled binding is returned.
 */
package com.vallenor.library.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import com.vallenor.library.R;

/**
 * View binding of listitem_giving_history: one gift of the giving history.
 */
public final class ListitemGivingHistoryBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView currency;

  @NonNull
  public final TextView amount;

  @NonNull
  public final TextView date;

  @NonNull
  public final TextView sourceAndStatus;

  @NonNull
  public final TextView fund;

  /**
   * Lookups follow field order, currency first and fund last; the cast to LinearLayout happens
   * before any of them.
   */
  private ListitemGivingHistoryBinding(@NonNull View rootView) {
    this.rootView = (LinearLayout) rootView;
    this.currency = find(rootView, R.id.currency);
    this.amount = find(rootView, R.id.amount);
    this.date = find(rootView, R.id.date);
    this.sourceAndStatus = find(rootView, R.id.sourceAndStatus);
    this.fund = find(rootView, R.id.fund);
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListitemGivingHistoryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListitemGivingHistoryBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // attach is false here so inflate returns the row; addView attaches it only if asked.
    View root = inflater.inflate(R.layout.listitem_giving_history, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The view must be the root of listitem_giving_history.
   */
  @NonNull
  public static ListitemGivingHistoryBinding bind(@NonNull View rootView) {
    return new ListitemGivingHistoryBinding(rootView);
  }

  /**
   * Unchecked because T is erased: the real type check happens at each assignment in the
   * constructor, so a view of the wrong class under an id throws ClassCastException there.
   */
  @SuppressWarnings("unchecked")
  private static <T extends View> T find(@NonNull View root, int id) {
    View view = root.findViewById(id);
    if (view == null) {
      throw new NullPointerException("Missing required view with ID: ".concat(root.getResources().getResourceName(id)));
    }
    return (T) view;
  }
}
