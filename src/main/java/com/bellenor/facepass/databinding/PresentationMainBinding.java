// Hand-written in the shape of the view binding the Android build generates for
// res/layout/presentation_main.xml (the project builds without the Android Gradle plugin).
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
 * Typed references to the four required LinearLayouts of presentation_main, under a LinearLayout
 * root.
 */
public final class PresentationMainBinding implements ViewBinding {
  /**
   * Root view as bound.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout llExit;

  @NonNull
  public final LinearLayout llFace;

  @NonNull
  public final LinearLayout llFastMode;

  @NonNull
  public final LinearLayout llFlexibleMode;

  private PresentationMainBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout llExit, @NonNull LinearLayout llFace, @NonNull LinearLayout llFastMode, @NonNull LinearLayout llFlexibleMode) {
    this.rootView = rootView;
    this.llExit = llExit;
    this.llFace = llFace;
    this.llFastMode = llFastMode;
    this.llFlexibleMode = llFlexibleMode;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PresentationMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as calling inflate with a null parent and false.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PresentationMainBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Always inflated without attaching; the root is added to parent afterwards only when
    // requested, which needs a non-null parent.
    View root = inflater.inflate(R.layout.presentation_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PresentationMainBinding bind(@NonNull View rootView) {
    // Set before each lookup so the throw names whichever view was absent.
    int id;
    // All four lookups must succeed to reach the return; any null breaks out.
    missingId: {
      id = R.id.ll_exit;
      LinearLayout llExit = rootView.findViewById(id);
      if (llExit == null) {
        break missingId;
      }
      id = R.id.ll_face;
      LinearLayout llFace = rootView.findViewById(id);
      if (llFace == null) {
        break missingId;
      }
      id = R.id.ll_fast_mode;
      LinearLayout llFastMode = rootView.findViewById(id);
      if (llFastMode == null) {
        break missingId;
      }
      id = R.id.ll_flexible_mode;
      LinearLayout llFlexibleMode = rootView.findViewById(id);
      if (llFlexibleMode == null) {
        break missingId;
      }
      // Throws ClassCastException if the root is not a LinearLayout.
      return new PresentationMainBinding((LinearLayout) rootView, llExit, llFace, llFastMode, llFlexibleMode);
    }
    // Only the first absent id in the order ll_exit, ll_face, ll_fast_mode, ll_flexible_mode is
    // reported.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
