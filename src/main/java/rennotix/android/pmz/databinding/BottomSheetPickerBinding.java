/*
 * Maps the views of the bottom_sheet_picker layout to typed fields, among them a NumberPicker held
 * as spinner and the idBtnChoice button. inflate creates the layout and passes its root to bind,
 * which finds four required children in order and throws on the first one missing. The binding
 * keeps the LinearLayout root for getRoot.
 */
package rennotix.android.pmz.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import rennotix.android.pmz.R;

public final class BottomSheetPickerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView commentTextView;

  @NonNull
  public final MaterialButton idBtnChoice;

  @NonNull
  public final NumberPicker spinner;

  @NonNull
  public final TextView textViewClose;

  private BottomSheetPickerBinding(@NonNull LinearLayout rootView,
      @NonNull TextView commentTextView, @NonNull MaterialButton idBtnChoice,
      @NonNull NumberPicker spinner, @NonNull TextView textViewClose) {
    this.rootView = rootView;
    this.commentTextView = commentTextView;
    this.idBtnChoice = idBtnChoice;
    this.spinner = spinner;
    this.textViewClose = textViewClose;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BottomSheetPickerBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached and without parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BottomSheetPickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false keeps the returned view as the inflated root; parent only contributes
    // layout params.
    View root = inflater.inflate(R.layout.bottom_sheet_picker, parent, false);
    if (attachToParent) {
      // Needs a non-null parent when attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BottomSheetPickerBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view so a missing one can be reported by name.
    int id;
    missingId: {
      id = R.id.commentTextView;
      TextView commentTextView = ViewBindings.findChildViewById(rootView, id);
      if (commentTextView == null) {
        break missingId;
      }

      id = R.id.idBtnChoice;
      MaterialButton idBtnChoice = ViewBindings.findChildViewById(rootView, id);
      if (idBtnChoice == null) {
        break missingId;
      }

      id = R.id.spinner;
      // The found view is assigned as a NumberPicker, so a view with this id of another type
      // throws ClassCastException here rather than yielding null.
      NumberPicker spinner = ViewBindings.findChildViewById(rootView, id);
      if (spinner == null) {
        break missingId;
      }

      id = R.id.textViewClose;
      TextView textViewClose = ViewBindings.findChildViewById(rootView, id);
      if (textViewClose == null) {
        break missingId;
      }

      return new BottomSheetPickerBinding((LinearLayout) rootView, commentTextView, idBtnChoice,
          spinner, textViewClose);
    }
    // Reached only through a break: when spinner is missing, id is R.id.spinner and its resource
    // name ends the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
