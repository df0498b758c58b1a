// Hand-written in the shape of the view binding the Android build generates for
// res/layout/presentation_login.xml (the project builds without the Android Gradle plugin).
package com.bellenor.facepass.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import com.bellenor.facepass.R;

/**
 * Typed references to seven required views of presentation_login, under a FrameLayout root: two
 * EditTexts, two ImageViews, a LinearLayout and two TextViews.
 */
public final class PresentationLoginBinding implements ViewBinding {
  /**
   * Root returned by getRoot.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final EditText editAccount;

  @NonNull
  public final EditText editPwd;

  @NonNull
  public final ImageView ivAccountBg;

  @NonNull
  public final ImageView ivPwdBg;

  @NonNull
  public final LinearLayout layoutLoading;

  @NonNull
  public final TextView tvServiceSn;

  @NonNull
  public final TextView txtLoadingText;

  /**
   * Private; every field is filled from bind, so none is null on a built instance.
   */
  private PresentationLoginBinding(@NonNull FrameLayout rootView, @NonNull EditText editAccount, @NonNull EditText editPwd, @NonNull ImageView ivAccountBg, @NonNull ImageView ivPwdBg, @NonNull LinearLayout layoutLoading, @NonNull TextView tvServiceSn, @NonNull TextView txtLoadingText) {
    this.rootView = rootView;
    this.editAccount = editAccount;
    this.editPwd = editPwd;
    this.ivAccountBg = ivAccountBg;
    this.ivPwdBg = ivPwdBg;
    this.layoutLoading = layoutLoading;
    this.tvServiceSn = tvServiceSn;
    this.txtLoadingText = txtLoadingText;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PresentationLoginBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent and leaves the root unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PresentationLoginBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The root is added to parent only when attachToParent is true, and then a null parent throws
    // NullPointerException.
    View root = inflater.inflate(R.layout.presentation_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PresentationLoginBinding bind(@NonNull View rootView) {
    // Holds the id under test so the exception can name it.
    int id;
    // Breaking out of this labeled block skips the return and reaches the throw.
    missingId: {
      // Checks run edit_account, edit_pwd, iv_account_bg, iv_pwd_bg, layout_loading,
      // tv_service_sn, txt_loading_text; the first absent one stops the scan.
      id = R.id.edit_account;
      EditText editAccount = rootView.findViewById(id);
      if (editAccount == null) {
        break missingId;
      }
      id = R.id.edit_pwd;
      EditText editPwd = rootView.findViewById(id);
      if (editPwd == null) {
        break missingId;
      }
      id = R.id.iv_account_bg;
      ImageView ivAccountBg = rootView.findViewById(id);
      if (ivAccountBg == null) {
        break missingId;
      }
      id = R.id.iv_pwd_bg;
      ImageView ivPwdBg = rootView.findViewById(id);
      if (ivPwdBg == null) {
        break missingId;
      }
      id = R.id.layout_loading;
      LinearLayout layoutLoading = rootView.findViewById(id);
      if (layoutLoading == null) {
        break missingId;
      }
      id = R.id.tv_service_sn;
      TextView tvServiceSn = rootView.findViewById(id);
      if (tvServiceSn == null) {
        break missingId;
      }
      id = R.id.txt_loading_text;
      TextView txtLoadingText = rootView.findViewById(id);
      if (txtLoadingText == null) {
        break missingId;
      }
      // A root that is not a FrameLayout makes this cast fail with ClassCastException.
      return new PresentationLoginBinding((FrameLayout) rootView, editAccount, editPwd, ivAccountBg, ivPwdBg, layoutLoading, tvServiceSn, txtLoadingText);
    }
    // The resource name, rather than the raw int, goes into the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
