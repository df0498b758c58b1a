// Hand-written in the shape of the view binding the Android build generates for
// res/layout/presentation_face_manager.xml (the project builds without the Android Gradle plugin).
package com.bellenor.facepass.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import com.bellenor.facepass.R;

/**
 * Typed references to six required views of presentation_face_manager under a FrameLayout root;
 * built only by inflate or bind.
 */
public final class PresentationFaceManagerBinding implements ViewBinding {
  /**
   * Root as given to bind.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout flHint;

  @NonNull
  public final LinearLayout llDown;

  @NonNull
  public final LinearLayout llFaceDown;

  @NonNull
  public final LinearLayout llFaceShow;

  @NonNull
  public final TextView tvHint;

  @NonNull
  public final TextView tvProgress;

  private PresentationFaceManagerBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout flHint, @NonNull LinearLayout llDown, @NonNull LinearLayout llFaceDown, @NonNull LinearLayout llFaceShow, @NonNull TextView tvHint, @NonNull TextView tvProgress) {
    this.rootView = rootView;
    this.flHint = flHint;
    this.llDown = llDown;
    this.llFaceDown = llFaceDown;
    this.llFaceShow = llFaceShow;
    this.tvHint = tvHint;
    this.tvProgress = tvProgress;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PresentationFaceManagerBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent, so the root is returned unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PresentationFaceManagerBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Inflates unattached and adds the root to parent by hand when requested; a null parent with
    // attachToParent true throws NullPointerException.
    View root = inflater.inflate(R.layout.presentation_face_manager, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PresentationFaceManagerBinding bind(@NonNull View rootView) {
    // Tracks the id being looked up so the error after the block names it.
    int id;
    // A null lookup breaks to the throw below; reaching the return means all six views were found.
    missingId: {
      // Lookups run fl_hint, ll_down, ll_face_down, ll_face_show, tv_hint, tv_progress; if two are
      // absent, only the earlier one is reported.
      id = R.id.fl_hint;
      FrameLayout flHint = rootView.findViewById(id);
      if (flHint == null) {
        break missingId;
      }
      id = R.id.ll_down;
      LinearLayout llDown = rootView.findViewById(id);
      if (llDown == null) {
        break missingId;
      }
      id = R.id.ll_face_down;
      LinearLayout llFaceDown = rootView.findViewById(id);
      if (llFaceDown == null) {
        break missingId;
      }
      id = R.id.ll_face_show;
      LinearLayout llFaceShow = rootView.findViewById(id);
      if (llFaceShow == null) {
        break missingId;
      }
      id = R.id.tv_hint;
      TextView tvHint = rootView.findViewById(id);
      if (tvHint == null) {
        break missingId;
      }
      id = R.id.tv_progress;
      TextView tvProgress = rootView.findViewById(id);
      if (tvProgress == null) {
        break missingId;
      }
      // The cast throws ClassCastException when the root is not a FrameLayout.
      return new PresentationFaceManagerBinding((FrameLayout) rootView, flHint, llDown, llFaceDown, llFaceShow, tvHint, tvProgress);
    }
    // getResourceName turns the int id into its full resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
