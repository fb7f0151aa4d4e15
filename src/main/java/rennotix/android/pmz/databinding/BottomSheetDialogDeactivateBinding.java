/*
 * Ties the views of the bottom_sheet_dialog_deactivate layout to typed fields so callers reach
 * them without repeated lookups. Either inflate overload creates the layout and hands its root to
 * bind, and a caller holding an already inflated root may call bind directly. bind looks up four
 * required children in a fixed order and throws at the first one missing. The resulting binding is
 * immutable and holds the root, which must be a LinearLayout.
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

public final class BottomSheetDialogDeactivateBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView commentTextView;

  @NonNull
  public final MaterialButton idButtonTg;

  @NonNull
  public final TextView textViewClose;

  @NonNull
  public final TextView titleTextView;

  private BottomSheetDialogDeactivateBinding(@NonNull LinearLayout rootView,
      @NonNull TextView commentTextView, @NonNull MaterialButton idButtonTg,
      @NonNull TextView textViewClose, @NonNull TextView titleTextView) {
    this.rootView = rootView;
    this.commentTextView = commentTextView;
    this.idButtonTg = idButtonTg;
    this.textViewClose = textViewClose;
    this.titleTextView = titleTextView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BottomSheetDialogDeactivateBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BottomSheetDialogDeactivateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets parent supply layout params while the inflater
    // still returns the inflated root rather than the parent, which is what bind needs; attaching
    // is done by hand below.
    View root = inflater.inflate(R.layout.bottom_sheet_dialog_deactivate, parent, false);
    if (attachToParent) {
      // parent must be non-null when attachToParent is true, as addView is called on it directly.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BottomSheetDialogDeactivateBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view so a missing one can be reported by name.
    int id;
    missingId: {
      id = R.id.commentTextView;
      TextView commentTextView = ViewBindings.findChildViewById(rootView, id);
      if (commentTextView == null) {
        break missingId;
      }

      id = R.id.idButtonTg;
      MaterialButton idButtonTg = ViewBindings.findChildViewById(rootView, id);
      if (idButtonTg == null) {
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

      return new BottomSheetDialogDeactivateBinding((LinearLayout) rootView, commentTextView,
          idButtonTg, textViewClose, titleTextView);
    }
    // Reached only through a break, so id names the first view not found: if idButtonTg is
    // missing, the message ends with that id's full resource name, such as
    // <package>:id/idButtonTg.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
