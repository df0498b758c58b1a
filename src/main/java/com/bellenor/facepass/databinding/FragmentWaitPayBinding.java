// Hand-written in the shape of the view binding the Android build generates for
// res/layout/fragment_wait_pay.xml (the project builds without the Android Gradle plugin).
package com.bellenor.facepass.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import com.bellenor.facepass.R;

/**
 * Holds just the LinearLayout root of fragment_wait_pay; there are no child fields.
 */
public final class FragmentWaitPayBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Only reachable through bind.
   */
  private FragmentWaitPayBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentWaitPayBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflate with a null parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentWaitPayBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Inflated unattached first; the root joins parent only when attachToParent is set, and a null
    // parent then fails.
    View root = inflater.inflate(R.layout.fragment_wait_pay, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentWaitPayBinding bind(@NonNull View rootView) {
    // A null root fails here with the message "rootView" rather than later in the cast.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }
    // Roots that are not LinearLayouts throw ClassCastException.
    return new FragmentWaitPayBinding((LinearLayout) rootView);
  }
}
