/*
 * Maps the views of the bottom_sheet_dialog_rate layout, with its two buttons idButtonMessage and
 * idButtonRate, to typed fields. inflate builds the layout and passes the root to bind, which
 * looks up five required children one by one and throws at the first absent one. A returned
 * binding therefore has every field set, and its root is the layout's LinearLayout.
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

public final class BottomSheetDialogRateBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView commentTextView;

  @NonNull
  public final MaterialButton idButtonMessage;

  @NonNull
  public final MaterialButton idButtonRate;

  @NonNull
  public final TextView textViewClose;

  @NonNull
  public final TextView titleTextView;

  private BottomSheetDialogRateBinding(@NonNull LinearLayout rootView,
      @NonNull TextView commentTextView, @NonNull MaterialButton idButtonMessage,
      @NonNull MaterialButton idButtonRate, @NonNull TextView textViewClose,
      @NonNull TextView titleTextView) {
    this.rootView = rootView;
    this.commentTextView = commentTextView;
    this.idButtonMessage = idButtonMessage;
    this.idButtonRate = idButtonRate;
    this.textViewClose = textViewClose;
    this.titleTextView = titleTextView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BottomSheetDialogRateBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so no parent layout params apply and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BottomSheetDialogRateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is fixed to false so the inflater returns the inflated root itself, which is
    // what bind expects; attaching happens separately.
    View root = inflater.inflate(R.layout.bottom_sheet_dialog_rate, parent, false);
    if (attachToParent) {
      // A null parent with attachToParent true throws here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BottomSheetDialogRateBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view so a missing one can be reported by name.
    int id;
    missingId: {
      id = R.id.commentTextView;
      // Returns null rather than throwing when no child has this id, hence the explicit check
      // below.
      TextView commentTextView = ViewBindings.findChildViewById(rootView, id);
      if (commentTextView == null) {
        break missingId;
      }

      id = R.id.idButtonMessage;
      MaterialButton idButtonMessage = ViewBindings.findChildViewById(rootView, id);
      if (idButtonMessage == null) {
        break missingId;
      }

      id = R.id.idButtonRate;
      MaterialButton idButtonRate = ViewBindings.findChildViewById(rootView, id);
      if (idButtonRate == null) {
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

      // All five lookups succeeded; rootView must be a LinearLayout or this cast throws
      // ClassCastException.
      return new BottomSheetDialogRateBinding((LinearLayout) rootView, commentTextView,
          idButtonMessage, idButtonRate, textViewClose, titleTextView);
    }
    // Here id holds the lookup that failed: with idButtonRate absent, the two earlier checks pass
    // and the break leaves id at R.id.idButtonRate, whose resource name goes into the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
