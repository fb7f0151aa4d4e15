/*
 * Gives typed access to the activity_visibility_settings layout, whose one bound child is the
 * RecyclerView visibilityTable. Instances come only through inflate or bind. bind finds the table
 * under the given root and either builds the binding or throws a NullPointerException naming the
 * id.
 */
package rennotix.android.pmz.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import rennotix.android.pmz.R;

public final class ActivityVisibilitySettingsBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final RecyclerView visibilityTable;

  private ActivityVisibilitySettingsBinding(@NonNull ConstraintLayout rootView,
      @NonNull RecyclerView visibilityTable) {
    this.rootView = rootView;
    this.visibilityTable = visibilityTable;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityVisibilitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityVisibilitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent true with a null parent throws at addView. Otherwise the parent only lends
    // layout params.
    View root = inflater.inflate(R.layout.activity_visibility_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityVisibilitySettingsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.visibility_table;
      // Searches the views beneath rootView for visibility_table, and null means no view there has
      // that id.
      RecyclerView visibilityTable = ViewBindings.findChildViewById(rootView, id);
      if (visibilityTable == null) {
        break missingId;
      }

      // Throws ClassCastException if the root view is not a ConstraintLayout.
      return new ActivityVisibilitySettingsBinding((ConstraintLayout) rootView, visibilityTable);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
