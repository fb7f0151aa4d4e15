/*
 * Ties the views of the bottom_sheet_dialog_last_test layout to typed fields: a description, two
 * card views used as buttons, a close text, a title icon and a title. inflate creates the layout
 * and passes its root to bind, which looks up all six children in field order and fails on the
 * first missing one. The binding keeps the root cast to LinearLayout and exposes it through
 * getRoot.
 */
package rennotix.android.pmz.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;

import rennotix.android.pmz.R;

public final class BottomSheetDialogLastTestBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView descriptionTextView;

  @NonNull
  public final MaterialCardView idButtonContinue;

  @NonNull
  public final MaterialCardView idButtonStartNewTest;

  @NonNull
  public final TextView textViewClose;

  @NonNull
  public final ImageView titleIconView;

  @NonNull
  public final TextView titleTextView;

  private BottomSheetDialogLastTestBinding(@NonNull LinearLayout rootView,
      @NonNull TextView descriptionTextView, @NonNull MaterialCardView idButtonContinue,
      @NonNull MaterialCardView idButtonStartNewTest, @NonNull TextView textViewClose,
      @NonNull ImageView titleIconView, @NonNull TextView titleTextView) {
    this.rootView = rootView;
    this.descriptionTextView = descriptionTextView;
    this.idButtonContinue = idButtonContinue;
    this.idButtonStartNewTest = idButtonStartNewTest;
    this.textViewClose = textViewClose;
    this.titleIconView = titleIconView;
    this.titleTextView = titleTextView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BottomSheetDialogLastTestBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent, so the root view carries no parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BottomSheetDialogLastTestBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the returned view is the layout's own root, which bind must
    // receive; parent, when given, only supplies layout params.
    View root = inflater.inflate(R.layout.bottom_sheet_dialog_last_test, parent, false);
    if (attachToParent) {
      // Throws NullPointerException if attachToParent is true but parent is null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BottomSheetDialogLastTestBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view so a missing one can be reported by name.
    int id;
    missingId: {
      id = R.id.descriptionTextView;
      // findChildViewById searches the children of rootView and yields null when none matches, so
      // each lookup needs the explicit check that follows it.
      TextView descriptionTextView = ViewBindings.findChildViewById(rootView, id);
      if (descriptionTextView == null) {
        break missingId;
      }

      id = R.id.idButtonContinue;
      MaterialCardView idButtonContinue = ViewBindings.findChildViewById(rootView, id);
      if (idButtonContinue == null) {
        break missingId;
      }

      id = R.id.idButtonStartNewTest;
      MaterialCardView idButtonStartNewTest = ViewBindings.findChildViewById(rootView, id);
      if (idButtonStartNewTest == null) {
        break missingId;
      }

      id = R.id.textViewClose;
      TextView textViewClose = ViewBindings.findChildViewById(rootView, id);
      if (textViewClose == null) {
        break missingId;
      }

      id = R.id.titleIconView;
      ImageView titleIconView = ViewBindings.findChildViewById(rootView, id);
      if (titleIconView == null) {
        break missingId;
      }

      id = R.id.titleTextView;
      TextView titleTextView = ViewBindings.findChildViewById(rootView, id);
      if (titleTextView == null) {
        break missingId;
      }

      // Only reached after all six lookups returned views; the cast throws ClassCastException if
      // the layout root is some other view type.
      return new BottomSheetDialogLastTestBinding((LinearLayout) rootView, descriptionTextView,
          idButtonContinue, idButtonStartNewTest, textViewClose, titleIconView, titleTextView);
    }
    // id still holds the failing lookup: a missing titleIconView passes the checks for the four
    // earlier views and breaks with id set to R.id.titleIconView, which is reported by its
    // resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
