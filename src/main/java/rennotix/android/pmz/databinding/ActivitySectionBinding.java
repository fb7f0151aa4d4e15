/*
 * Wraps the activity_section layout, whose only bound child is the RecyclerView sectionTable.
 * inflate builds the view tree and passes it to bind, which looks up that one id and either
 * returns the binding or throws.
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

public final class ActivitySectionBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final RecyclerView sectionTable;

  private ActivitySectionBinding(@NonNull ConstraintLayout rootView,
      @NonNull RecyclerView sectionTable) {
    this.rootView = rootView;
    this.sectionTable = sectionTable;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySectionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching so that the layout's root, not the parent, is returned. Attaching
    // is then done by hand when asked, which needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_section, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySectionBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.sectionTable;
      RecyclerView sectionTable = ViewBindings.findChildViewById(rootView, id);
      if (sectionTable == null) {
        break missingId;
      }

      // rootView must be a ConstraintLayout, or the cast throws ClassCastException.
      return new ActivitySectionBinding((ConstraintLayout) rootView, sectionTable);
    }
    // The only way here is the break above, so the message names sectionTable's resource id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
