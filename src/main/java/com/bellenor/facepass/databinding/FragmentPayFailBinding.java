// Hand-written in the shape of the view binding the Android build generates for
// res/layout/fragment_pay_fail.xml (the project builds without the Android Gradle plugin).
package com.bellenor.facepass.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import com.bellenor.facepass.R;

/**
 * Typed reference to the one required TextView of fragment_pay_fail, plus the root.
 */
public final class FragmentPayFailBinding implements ViewBinding {
  /**
   * Root view, which bind casts to LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tvFailDes;

  private FragmentPayFailBinding(@NonNull LinearLayout rootView, @NonNull TextView tvFailDes) {
    this.rootView = rootView;
    this.tvFailDes = tvFailDes;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPayFailBinding inflate(@NonNull LayoutInflater inflater) {
    // Shortcut with no parent; the root comes back unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPayFailBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // attachToParent adds the root to parent afterwards, so parent must not be null then.
    View root = inflater.inflate(R.layout.fragment_pay_fail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPayFailBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The id is recorded before the lookup so the error below can name it.
      id = R.id.tv_fail_des;
      TextView tvFailDes = rootView.findViewById(id);
      if (tvFailDes == null) {
        break missingId;
      }
      // Throws ClassCastException if the root is not a LinearLayout.
      return new FragmentPayFailBinding((LinearLayout) rootView, tvFailDes);
    }
    // Reached only when tv_fail_des is absent; the message carries its full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
