/*
 * Maps the views of the bottom_sheet_dialog_payment layout, including the idBtnPayment button, to
 * typed fields. The inflate overloads create the layout and hand its root to bind, and bind can
 * also be called with a root inflated elsewhere. Lookups run in a fixed order, and the first
 * absent view aborts with a NullPointerException naming it, so a returned binding never holds a
 * null field.
 */
package rennotix.android.pmz.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import rennotix.android.pmz.R;

public final class BottomSheetDialogPaymentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView commentTextView;

  @NonNull
  public final MaterialButton idBtnPayment;

  @NonNull
  public final TextView textViewClose;

  @NonNull
  public final TextView titleTextView;

  private BottomSheetDialogPaymentBinding(@NonNull LinearLayout rootView,
      @NonNull TextView commentTextView, @NonNull MaterialButton idBtnPayment,
      @NonNull TextView textViewClose, @NonNull TextView titleTextView) {
    this.rootView = rootView;
    this.commentTextView = commentTextView;
    this.idBtnPayment = idBtnPayment;
    this.textViewClose = textViewClose;
    this.titleTextView = titleTextView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BottomSheetDialogPaymentBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to inflating with no parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BottomSheetDialogPaymentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false keeps the returned view as the layout root instead of
    // parent; parent, if any, only sets layout params.
    View root = inflater.inflate(R.layout.bottom_sheet_dialog_payment, parent, false);
    if (attachToParent) {
      // Requires a non-null parent whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BottomSheetDialogPaymentBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view so a missing one can be reported by name.
    int id;
    missingId: {
      id = R.id.commentTextView;
      TextView commentTextView = ViewBindings.findChildViewById(rootView, id);
      if (commentTextView == null) {
        break missingId;
      }

      id = R.id.idBtnPayment;
      MaterialButton idBtnPayment = ViewBindings.findChildViewById(rootView, id);
      if (idBtnPayment == null) {
        break missingId;
      }

      id = R.id.textViewClose;
      TextView textViewClose = ViewBindings.findChildViewById(rootView, id);
      if (textViewClose == null) {
        break missingId;
      }

      id = R.id.titleTextView;
      TextView titleTextView = ViewBindings.findChildViewById(rootView, id);
      if (titleTextView == null) {
        break missingId;
      }

      // The root itself is cast to LinearLayout; a layout whose root has another type fails here
      // with ClassCastException.
      return new BottomSheetDialogPaymentBinding((LinearLayout) rootView, commentTextView,
          idBtnPayment, textViewClose, titleTextView);
    }
    // Reached only through a break; id was set just before the failed lookup, so it is
    // R.id.textViewClose when the first two views were found but the close text was not.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
