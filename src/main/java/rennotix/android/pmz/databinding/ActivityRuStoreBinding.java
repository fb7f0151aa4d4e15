/*
 * Holds typed references to the views of the activity_ru_store layout, so callers reach them
 * without their own lookups. A caller either calls inflate, which hands the new root to bind, or
 * passes an existing root straight to bind. bind resolves each of the five child ids once and only
 * then fills the final fields, so every public field is non-null for the binding's lifetime. The
 * ids and view types are the same as in ActivityUpdateBinding, but the layout resource differs.
 */
package rennotix.android.pmz.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;

import rennotix.android.pmz.R;

public final class ActivityRuStoreBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton exitButton;

  @NonNull
  public final TextView percentTextView;

  @NonNull
  public final TextView updateActivityTitle;

  @NonNull
  public final MaterialButton updateButton;

  @NonNull
  public final LinearProgressIndicator updateViewProgressView;

  /**
   * Private, so instances come only from bind, after every view has been found.
   */
  private ActivityRuStoreBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton exitButton, @NonNull TextView percentTextView,
      @NonNull TextView updateActivityTitle, @NonNull MaterialButton updateButton,
      @NonNull LinearProgressIndicator updateViewProgressView) {
    this.rootView = rootView;
    this.exitButton = exitButton;
    this.percentTextView = percentTextView;
    this.updateActivityTitle = updateActivityTitle;
    this.updateButton = updateButton;
    this.updateViewProgressView = updateViewProgressView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityRuStoreBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the root gets no container layout params until the caller attaches it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityRuStoreBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is passed as false so the inflater returns the layout's own root rather than
    // the parent, while a given parent still supplies layout params. A true flag with a null
    // parent fails at addView.
    View root = inflater.inflate(R.layout.activity_ru_store, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityRuStoreBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // Lookups run in a fixed order and stop at the first id not found, so id always holds the
      // one reported below.
      id = R.id.exit_button;
      MaterialButton exitButton = ViewBindings.findChildViewById(rootView, id);
      if (exitButton == null) {
        break missingId;
      }

      id = R.id.percentTextView;
      TextView percentTextView = ViewBindings.findChildViewById(rootView, id);
      if (percentTextView == null) {
        break missingId;
      }

      id = R.id.update_activity_title;
      TextView updateActivityTitle = ViewBindings.findChildViewById(rootView, id);
      if (updateActivityTitle == null) {
        break missingId;
      }

      id = R.id.update_button;
      MaterialButton updateButton = ViewBindings.findChildViewById(rootView, id);
      if (updateButton == null) {
        break missingId;
      }

      id = R.id.update_view_progress_view;
      LinearProgressIndicator updateViewProgressView = ViewBindings.findChildViewById(rootView, id);
      if (updateViewProgressView == null) {
        break missingId;
      }

      // The cast throws ClassCastException if rootView is not a ConstraintLayout.
      return new ActivityRuStoreBinding((ConstraintLayout) rootView, exitButton, percentTextView,
          updateActivityTitle, updateButton, updateViewProgressView);
    }
    // Reached only by a break, so id names the first required view that was not found, and the
    // exception carries its resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
