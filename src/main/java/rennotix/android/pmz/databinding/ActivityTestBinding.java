/*
 * Binds the ten required child views of the activity_test layout to public final fields, including
 * the nested ConstraintLayout testEndLayout and a SafeViewPager. Control goes from inflate to bind
 * to the private constructor. bind checks each id in a fixed order and builds the binding only
 * once all ten are found, so a binding never holds a null field. The root is cast to
 * ConstraintLayout, which is also the type getRoot returns.
 */
package rennotix.android.pmz.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import rennotix.android.pmz.R;
import rennotix.android.pmz.testPage.SafeViewPager;

public final class ActivityTestBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton ExitButton;

  @NonNull
  public final HorizontalScrollView horizontalScrollView;

  @NonNull
  public final ImageView imageViewTestEnd;

  @NonNull
  public final LinearLayout linearLayoutView;

  @NonNull
  public final TextView resultTextView;

  @NonNull
  public final MaterialButton showAnswersButton;

  @NonNull
  public final MaterialButton startAgainButton;

  @NonNull
  public final ConstraintLayout testEndLayout;

  @NonNull
  public final SafeViewPager viewPager;

  @NonNull
  public final MaterialButton workOnMistakeButton;

  /**
   * Argument order must match the call in bind. Parameters of the same type, such as the four
   * MaterialButtons, would swap silently if reordered.
   */
  private ActivityTestBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton ExitButton, @NonNull HorizontalScrollView horizontalScrollView,
      @NonNull ImageView imageViewTestEnd, @NonNull LinearLayout linearLayoutView,
      @NonNull TextView resultTextView, @NonNull MaterialButton showAnswersButton,
      @NonNull MaterialButton startAgainButton, @NonNull ConstraintLayout testEndLayout,
      @NonNull SafeViewPager viewPager, @NonNull MaterialButton workOnMistakeButton) {
    this.rootView = rootView;
    this.ExitButton = ExitButton;
    this.horizontalScrollView = horizontalScrollView;
    this.imageViewTestEnd = imageViewTestEnd;
    this.linearLayoutView = linearLayoutView;
    this.resultTextView = resultTextView;
    this.showAnswersButton = showAnswersButton;
    this.startAgainButton = startAgainButton;
    this.testEndLayout = testEndLayout;
    this.viewPager = viewPager;
    this.workOnMistakeButton = workOnMistakeButton;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTestBinding inflate(@NonNull LayoutInflater inflater) {
    // Shortcut for a root with no parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTestBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToParent false the inflater returns the layout's root, and a given parent still
    // sets layout params. Attaching afterwards through addView needs that parent to be non-null.
    View root = inflater.inflate(R.layout.activity_test, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTestBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // Each lookup reassigns id before searching, so when a search yields null the break leaves
      // id on the view that was not found. If several are absent, only the first in this order is
      // reported.
      id = R.id.ExitButton;
      MaterialButton ExitButton = ViewBindings.findChildViewById(rootView, id);
      if (ExitButton == null) {
        break missingId;
      }

      id = R.id.horizontalScrollView;
      HorizontalScrollView horizontalScrollView = ViewBindings.findChildViewById(rootView, id);
      if (horizontalScrollView == null) {
        break missingId;
      }

      id = R.id.imageViewTestEnd;
      ImageView imageViewTestEnd = ViewBindings.findChildViewById(rootView, id);
      if (imageViewTestEnd == null) {
        break missingId;
      }

      id = R.id.linearLayoutView;
      LinearLayout linearLayoutView = ViewBindings.findChildViewById(rootView, id);
      if (linearLayoutView == null) {
        break missingId;
      }

      id = R.id.resultTextView;
      TextView resultTextView = ViewBindings.findChildViewById(rootView, id);
      if (resultTextView == null) {
        break missingId;
      }

      id = R.id.showAnswersButton;
      MaterialButton showAnswersButton = ViewBindings.findChildViewById(rootView, id);
      if (showAnswersButton == null) {
        break missingId;
      }

      id = R.id.startAgainButton;
      MaterialButton startAgainButton = ViewBindings.findChildViewById(rootView, id);
      if (startAgainButton == null) {
        break missingId;
      }

      id = R.id.test_end_layout;
      ConstraintLayout testEndLayout = ViewBindings.findChildViewById(rootView, id);
      if (testEndLayout == null) {
        break missingId;
      }

      id = R.id.viewPager;
      // The lookup's generic result is typed by the local variable, so a view with this id but of
      // another class throws ClassCastException here instead of yielding null.
      SafeViewPager viewPager = ViewBindings.findChildViewById(rootView, id);
      if (viewPager == null) {
        break missingId;
      }

      id = R.id.workOnMistakeButton;
      MaterialButton workOnMistakeButton = ViewBindings.findChildViewById(rootView, id);
      if (workOnMistakeButton == null) {
        break missingId;
      }

      // The cast fails with ClassCastException when the layout root is not a ConstraintLayout.
      return new ActivityTestBinding((ConstraintLayout) rootView, ExitButton, horizontalScrollView,
          imageViewTestEnd, linearLayoutView, resultTextView, showAnswersButton, startAgainButton,
          testEndLayout, viewPager, workOnMistakeButton);
    }
    // getResourceName gives the full package:type/entry name for the id, which the exception
    // message appends.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
