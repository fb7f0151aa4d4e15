/*
 * Maps the views of the dialog_adjust layout to typed fields: a close button, a title, a font-size
 * label, a Slider and a value text. inflate creates the layout and passes its root to bind, which
 * looks up five children in order and throws at the first one missing. dialogContainer is not
 * looked up; it is the root LinearLayout itself, so it and getRoot return the same view.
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
import com.google.android.material.slider.Slider;

import rennotix.android.pmz.R;

public final class DialogAdjustBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton buttonClose;

  @NonNull
  public final LinearLayout dialogContainer;

  @NonNull
  public final TextView dialogTitle;

  @NonNull
  public final TextView fontSizeLabel;

  @NonNull
  public final Slider fontSizeSlider;

  @NonNull
  public final TextView fontSizeValue;

  private DialogAdjustBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton buttonClose,
      @NonNull LinearLayout dialogContainer, @NonNull TextView dialogTitle,
      @NonNull TextView fontSizeLabel, @NonNull Slider fontSizeSlider,
      @NonNull TextView fontSizeValue) {
    this.rootView = rootView;
    this.buttonClose = buttonClose;
    this.dialogContainer = dialogContainer;
    this.dialogTitle = dialogTitle;
    this.fontSizeLabel = fontSizeLabel;
    this.fontSizeSlider = fontSizeSlider;
    this.fontSizeValue = fontSizeValue;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogAdjustBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent, giving the root no parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogAdjustBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false keeps the returned view as the layout root, which bind casts twice to
    // LinearLayout.
    View root = inflater.inflate(R.layout.dialog_adjust, parent, false);
    if (attachToParent) {
      // parent must be non-null when attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogAdjustBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view so a missing one can be reported by name.
    int id;
    missingId: {
      id = R.id.buttonClose;
      MaterialButton buttonClose = ViewBindings.findChildViewById(rootView, id);
      if (buttonClose == null) {
        break missingId;
      }

      // Taken from the root instead of a lookup, so id is left at R.id.buttonClose and no null
      // check is needed; a root that is not a LinearLayout throws ClassCastException here.
      LinearLayout dialogContainer = (LinearLayout) rootView;

      id = R.id.dialogTitle;
      TextView dialogTitle = ViewBindings.findChildViewById(rootView, id);
      if (dialogTitle == null) {
        break missingId;
      }

      id = R.id.fontSizeLabel;
      TextView fontSizeLabel = ViewBindings.findChildViewById(rootView, id);
      if (fontSizeLabel == null) {
        break missingId;
      }

      id = R.id.fontSizeSlider;
      // Assigned as a material Slider; a view of another type with this id throws
      // ClassCastException.
      Slider fontSizeSlider = ViewBindings.findChildViewById(rootView, id);
      if (fontSizeSlider == null) {
        break missingId;
      }

      id = R.id.fontSizeValue;
      TextView fontSizeValue = ViewBindings.findChildViewById(rootView, id);
      if (fontSizeValue == null) {
        break missingId;
      }

      return new DialogAdjustBinding((LinearLayout) rootView, buttonClose, dialogContainer,
          dialogTitle, fontSizeLabel, fontSizeSlider, fontSizeValue);
    }
    // id names the failed lookup: if fontSizeValue alone is missing, four checks pass and the
    // message names R.id.fontSizeValue.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
