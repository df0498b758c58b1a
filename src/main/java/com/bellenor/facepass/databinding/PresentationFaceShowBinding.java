// Hand-written in the shape of the view binding the Android build generates for
// res/layout/presentation_face_show.xml (the project builds without the Android Gradle plugin).
package com.bellenor.facepass.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import com.bellenor.facepass.R;

/**
 * Typed references to six required views of presentation_face_show, including an EditText and a
 * RecyclerView, under a LinearLayout root.
 */
public final class PresentationFaceShowBinding implements ViewBinding {
  /**
   * Root, cast to LinearLayout in bind.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText editPhone;

  @NonNull
  public final LinearLayout llNull;

  @NonNull
  public final LinearLayout llPhoneWrong;

  /**
   * Found by id like the rest; the binding sets no adapter or layout manager on it.
   */
  @NonNull
  public final RecyclerView recy;

  @NonNull
  public final TextView tvFaceNum;

  @NonNull
  public final TextView tvServiceSn;

  private PresentationFaceShowBinding(@NonNull LinearLayout rootView, @NonNull EditText editPhone, @NonNull LinearLayout llNull, @NonNull LinearLayout llPhoneWrong, @NonNull RecyclerView recy, @NonNull TextView tvFaceNum, @NonNull TextView tvServiceSn) {
    this.rootView = rootView;
    this.editPhone = editPhone;
    this.llNull = llNull;
    this.llPhoneWrong = llPhoneWrong;
    this.recy = recy;
    this.tvFaceNum = tvFaceNum;
    this.tvServiceSn = tvServiceSn;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PresentationFaceShowBinding inflate(@NonNull LayoutInflater inflater) {
    // Shortcut with no parent; the root is not attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PresentationFaceShowBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // attachToParent makes the root a child of parent after inflation; parent must then be
    // non-null.
    View root = inflater.inflate(R.layout.presentation_face_show, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PresentationFaceShowBinding bind(@NonNull View rootView) {
    // Holds the last attempted id so the failure message can name the absent view.
    int id;
    // Any absent view exits the labeled block early and falls through to the throw.
    missingId: {
      id = R.id.edit_phone;
      EditText editPhone = rootView.findViewById(id);
      if (editPhone == null) {
        break missingId;
      }
      id = R.id.ll_null;
      LinearLayout llNull = rootView.findViewById(id);
      if (llNull == null) {
        break missingId;
      }
      id = R.id.ll_phone_wrong;
      LinearLayout llPhoneWrong = rootView.findViewById(id);
      if (llPhoneWrong == null) {
        break missingId;
      }
      id = R.id.recy;
      // The view found must actually be a RecyclerView; another view class with this id fails the
      // assignment with ClassCastException.
      RecyclerView recy = rootView.findViewById(id);
      if (recy == null) {
        break missingId;
      }
      id = R.id.tv_face_num;
      TextView tvFaceNum = rootView.findViewById(id);
      if (tvFaceNum == null) {
        break missingId;
      }
      id = R.id.tv_service_sn;
      TextView tvServiceSn = rootView.findViewById(id);
      if (tvServiceSn == null) {
        break missingId;
      }
      // Throws ClassCastException if the root is not a LinearLayout.
      return new PresentationFaceShowBinding((LinearLayout) rootView, editPhone, llNull, llPhoneWrong, recy, tvFaceNum, tvServiceSn);
    }
    // Only the first absent view, in lookup order, is named.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
