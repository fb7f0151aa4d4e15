/*
 * Binds the bottom_sheet_alert layout, whose root is a LinearLayout, to seven fields: an icon, a
 * title and a message, plus two MaterialCardView actions each paired with a TextView label.
 * inflate creates the layout and passes it to bind. bind checks the seven ids in order and calls
 * the private constructor only when all are found, so every field is non-null.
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

public final class BottomSheetAlertBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView alertIconView;

  @NonNull
  public final TextView alertMessageView;

  /**
   * A card rather than a button. Its label is the separate alertPrimaryText field, so changing the
   * text means setting that TextView.
   */
  @NonNull
  public final MaterialCardView alertPrimaryAction;

  @NonNull
  public final TextView alertPrimaryText;

  /**
   * Paired with alertSecondaryText in the same way the primary card is paired with
   * alertPrimaryText.
   */
  @NonNull
  public final MaterialCardView alertSecondaryAction;

  @NonNull
  public final TextView alertSecondaryText;

  @NonNull
  public final TextView alertTitleView;

  /**
   * Four of the seven parameters are TextViews, so reordering them would compile yet bind labels
   * to the wrong fields.
   */
  private BottomSheetAlertBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView alertIconView, @NonNull TextView alertMessageView,
      @NonNull MaterialCardView alertPrimaryAction, @NonNull TextView alertPrimaryText,
      @NonNull MaterialCardView alertSecondaryAction, @NonNull TextView alertSecondaryText,
      @NonNull TextView alertTitleView) {
    this.rootView = rootView;
    this.alertIconView = alertIconView;
    this.alertMessageView = alertMessageView;
    this.alertPrimaryAction = alertPrimaryAction;
    this.alertPrimaryText = alertPrimaryText;
    this.alertSecondaryAction = alertSecondaryAction;
    this.alertSecondaryText = alertSecondaryText;
    this.alertTitleView = alertTitleView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BottomSheetAlertBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the returned root has no container layout params until it is
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BottomSheetAlertBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach stays false so that the LinearLayout root comes back from the inflater.
    // attachToParent true needs a non-null parent for addView.
    View root = inflater.inflate(R.layout.bottom_sheet_alert, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BottomSheetAlertBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // Lookups run in field order, and the first that returns null ends the block with id set to
      // it.
      id = R.id.alertIconView;
      ImageView alertIconView = ViewBindings.findChildViewById(rootView, id);
      if (alertIconView == null) {
        break missingId;
      }

      id = R.id.alertMessageView;
      TextView alertMessageView = ViewBindings.findChildViewById(rootView, id);
      if (alertMessageView == null) {
        break missingId;
      }

      id = R.id.alertPrimaryAction;
      MaterialCardView alertPrimaryAction = ViewBindings.findChildViewById(rootView, id);
      if (alertPrimaryAction == null) {
        break missingId;
      }

      id = R.id.alertPrimaryText;
      TextView alertPrimaryText = ViewBindings.findChildViewById(rootView, id);
      if (alertPrimaryText == null) {
        break missingId;
      }

      id = R.id.alertSecondaryAction;
      MaterialCardView alertSecondaryAction = ViewBindings.findChildViewById(rootView, id);
      if (alertSecondaryAction == null) {
        break missingId;
      }

      id = R.id.alertSecondaryText;
      TextView alertSecondaryText = ViewBindings.findChildViewById(rootView, id);
      if (alertSecondaryText == null) {
        break missingId;
      }

      id = R.id.alertTitleView;
      TextView alertTitleView = ViewBindings.findChildViewById(rootView, id);
      if (alertTitleView == null) {
        break missingId;
      }

      // Throws ClassCastException if the layout root is not a LinearLayout.
      return new BottomSheetAlertBinding((LinearLayout) rootView, alertIconView, alertMessageView,
          alertPrimaryAction, alertPrimaryText, alertSecondaryAction, alertSecondaryText,
          alertTitleView);
    }
    // Converts the failing id into its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
