/*
 * Maps the views of the bottom_sheet_dialog_tg layout to typed fields: a comment text, the
 * idButtonTg button, a close text and a title. Inflation goes through inflate, which hands the
 * root to bind, and bind checks the four children in order and throws at the first one it cannot
 * find. Its fields match those of BottomSheetDialogDeactivateBinding, though each class inflates
 * its own layout.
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

public final class BottomSheetDialogTgBinding implements ViewBinding {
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

  private BottomSheetDialogTgBinding(@NonNull LinearLayout rootView,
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
  public static BottomSheetDialogTgBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BottomSheetDialogTgBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Keeping attachToRoot false makes inflate return the layout root instead of parent, so bind
    // always receives the view it casts.
    View root = inflater.inflate(R.layout.bottom_sheet_dialog_tg, parent, false);
    if (attachToParent) {
      // parent must not be null on this path.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BottomSheetDialogTgBinding bind(@NonNull View rootView) {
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

      // Reached once all four views are found; the LinearLayout cast fails with ClassCastException
      // for any other root type.
      return new BottomSheetDialogTgBinding((LinearLayout) rootView, commentTextView, idButtonTg,
          textViewClose, titleTextView);
    }
    // id is the first missing view: if only titleTextView is absent, three checks pass and the
    // message names R.id.titleTextView.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
