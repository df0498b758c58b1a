// Hand-written in the shape of the view binding the Android build generates for
// res/layout/include_payment_status_layout.xml (the project builds without the Android Gradle plugin).
package com.bellenor.facepass.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import com.bellenor.facepass.R;

/**
 * Typed references for include_payment_status_layout: the root, exposed a second time as
 * payStatusView, one ImageView and three TextViews, all required.
 */
public final class IncludePaymentStatusLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Same object as the root, not a separate child lookup.
   */
  @NonNull
  public final LinearLayout payStatusView;

  @NonNull
  public final ImageView ivPayStatus;

  @NonNull
  public final TextView tvPayCancel;

  @NonNull
  public final TextView tvPayDes;

  @NonNull
  public final TextView tvPayStatus;

  private IncludePaymentStatusLayoutBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout payStatusView, @NonNull ImageView ivPayStatus, @NonNull TextView tvPayCancel, @NonNull TextView tvPayDes, @NonNull TextView tvPayStatus) {
    this.rootView = rootView;
    this.payStatusView = payStatusView;
    this.ivPayStatus = ivPayStatus;
    this.tvPayCancel = tvPayCancel;
    this.tvPayDes = tvPayDes;
    this.tvPayStatus = tvPayStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static IncludePaymentStatusLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // Shortcut with no parent; nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static IncludePaymentStatusLayoutBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The root is added to parent only when attachToParent is true, which then needs a non-null
    // parent.
    View root = inflater.inflate(R.layout.include_payment_status_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static IncludePaymentStatusLayoutBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The root is cast before any lookup, so a root that is not a LinearLayout throws
      // ClassCastException even if every child exists.
      LinearLayout payStatusView = (LinearLayout) rootView;
      // Each id is stored before its lookup so a break reports the right view.
      id = R.id.ivPayStatus;
      ImageView ivPayStatus = rootView.findViewById(id);
      if (ivPayStatus == null) {
        break missingId;
      }
      id = R.id.tv_pay_cancel;
      TextView tvPayCancel = rootView.findViewById(id);
      if (tvPayCancel == null) {
        break missingId;
      }
      id = R.id.tv_pay_des;
      TextView tvPayDes = rootView.findViewById(id);
      if (tvPayDes == null) {
        break missingId;
      }
      id = R.id.tv_pay_status;
      TextView tvPayStatus = rootView.findViewById(id);
      if (tvPayStatus == null) {
        break missingId;
      }
      // The root is passed twice, once as rootView and once as payStatusView.
      return new IncludePaymentStatusLayoutBinding((LinearLayout) rootView, payStatusView, ivPayStatus, tvPayCancel, tvPayDes, tvPayStatus);
    }
    // Only the first absent child in the order ivPayStatus, tv_pay_cancel, tv_pay_des,
    // tv_pay_status is named.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
