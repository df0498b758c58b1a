// Hand-written in the shape of the view binding the Android build generates for
// res/layout/presentation_receive_payment.xml (the project builds without the Android Gradle plugin).
package com.bellenor.facepass.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import com.bellenor.facepass.R;

/**
 * Holds the views of presentation_receive_payment, found once by id in bind; every public field is
 * non-null once built, and the root must be a LinearLayout because bind casts it.
 */
public final class PresentationReceivePaymentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText editPrice;

  /**
   * Binding of the layout included under the id status_layout, made from that included view rather
   * than from the outer root.
   */
  @NonNull
  public final IncludePaymentStatusLayoutBinding statusLayout;

  @NonNull
  public final TextView tvModeDes;

  @NonNull
  public final TextView tvModeName;

  @NonNull
  public final TextView tvServiceSn;

  private PresentationReceivePaymentBinding(@NonNull LinearLayout rootView, @NonNull EditText editPrice, @NonNull IncludePaymentStatusLayoutBinding statusLayout, @NonNull TextView tvModeDes, @NonNull TextView tvModeName, @NonNull TextView tvServiceSn) {
    this.rootView = rootView;
    this.editPrice = editPrice;
    this.statusLayout = statusLayout;
    this.tvModeDes = tvModeDes;
    this.tvModeName = tvModeName;
    this.tvServiceSn = tvServiceSn;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PresentationReceivePaymentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates with attach set to false and then calls addView itself, so the parent still supplies
   * layout params during inflation; attachToParent true with a null parent throws
   * NullPointerException at addView.
   */
  @NonNull
  public static PresentationReceivePaymentBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.presentation_receive_payment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PresentationReceivePaymentBinding bind(@NonNull View rootView) {
    // Set before each lookup, so after a break it holds the id of the first view that was not
    // found.
    int id;
    // Labeled block: any null lookup breaks out to the error below, and only a complete set of
    // views reaches the return.
    missingId: {
      id = R.id.edit_price;
      EditText editPrice = rootView.findViewById(id);
      if (editPrice == null) {
        break missingId;
      }
      id = R.id.status_layout;
      View statusLayout = rootView.findViewById(id);
      if (statusLayout == null) {
        break missingId;
      }
      IncludePaymentStatusLayoutBinding binding_statusLayout = IncludePaymentStatusLayoutBinding.bind(statusLayout);
      id = R.id.tv_mode_des;
      TextView tvModeDes = rootView.findViewById(id);
      if (tvModeDes == null) {
        break missingId;
      }
      id = R.id.tv_mode_name;
      TextView tvModeName = rootView.findViewById(id);
      if (tvModeName == null) {
        break missingId;
      }
      id = R.id.tv_service_sn;
      TextView tvServiceSn = rootView.findViewById(id);
      if (tvServiceSn == null) {
        break missingId;
      }
      return new PresentationReceivePaymentBinding((LinearLayout) rootView, editPrice, binding_statusLayout, tvModeDes, tvModeName, tvServiceSn);
    }
    // getResourceName gives the full package:type/entry name, so the message names the missing
    // view rather than a raw number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
