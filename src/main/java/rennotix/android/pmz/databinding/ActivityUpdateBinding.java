/*
 * Maps the activity_update layout onto five typed fields: two MaterialButtons, two TextViews and a
 * LinearProgressIndicator. inflate creates the view tree and delegates to bind, which finds each
 * child id under the root and passes the results to the private constructor. Construction happens
 * only after every lookup succeeds, so no field is ever null. It uses the same ids as
 * ActivityRuStoreBinding with a different layout resource.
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

public final class ActivityUpdateBinding implements ViewBinding {
  /**
   * Returned by getRoot as a ConstraintLayout, the type bind casts the root view to.
   */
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

  private ActivityUpdateBinding(@NonNull ConstraintLayout rootView,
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
  public static ActivityUpdateBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to inflating with a null parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityUpdateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach false returns the layout root itself, which bind needs. The manual
    // addView then attaches it when requested, which fails if parent is null.
    View root = inflater.inflate(R.layout.activity_update, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityUpdateBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // The five lookups run top to bottom, and the first null breaks out with id still set to the
      // id that failed.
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
      // Assigning the generic result to a LinearProgressIndicator means a view of another class
      // under this id throws ClassCastException rather than breaking.
      LinearProgressIndicator updateViewProgressView = ViewBindings.findChildViewById(rootView, id);
      if (updateViewProgressView == null) {
        break missingId;
      }

      return new ActivityUpdateBinding((ConstraintLayout) rootView, exitButton, percentTextView,
          updateActivityTitle, updateButton, updateViewProgressView);
    }
    // Only breaks reach this point. The resource name makes the message readable, for example
    // ending in id/update_button when that lookup failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
