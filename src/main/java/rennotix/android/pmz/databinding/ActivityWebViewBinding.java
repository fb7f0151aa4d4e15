/*
 * Binds seven views of the activity_web_view layout: a WebView, a ProgressBar, an appcompat
 * SearchView, a LinearLayout searchContainer, two ImageButtons and a counter TextView. inflate
 * hands the new view tree to bind, which locates each id in turn. bind calls the private
 * constructor only when all seven are found, so the public fields are never null. The root view is
 * held as a ConstraintLayout and returned by getRoot.
 */
package rennotix.android.pmz.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import rennotix.android.pmz.R;

public final class ActivityWebViewBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView counterTextView;

  @NonNull
  public final ImageButton nextButton;

  @NonNull
  public final ImageButton prevButton;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final LinearLayout searchContainer;

  /**
   * This is the androidx.appcompat SearchView, not android.widget.SearchView, so code using this
   * field must use the appcompat class.
   */
  @NonNull
  public final SearchView searchView;

  @NonNull
  public final WebView webView;

  /**
   * Parameter order must match the call in bind. nextButton and prevButton share a type, so
   * swapping them would compile and bind the wrong buttons.
   */
  private ActivityWebViewBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView counterTextView, @NonNull ImageButton nextButton,
      @NonNull ImageButton prevButton, @NonNull ProgressBar progressBar,
      @NonNull LinearLayout searchContainer, @NonNull SearchView searchView,
      @NonNull WebView webView) {
    this.rootView = rootView;
    this.counterTextView = counterTextView;
    this.nextButton = nextButton;
    this.prevButton = prevButton;
    this.progressBar = progressBar;
    this.searchContainer = searchContainer;
    this.searchView = searchView;
    this.webView = webView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityWebViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityWebViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached so the layout's root is returned, while the parent, if any, still
    // provides layout params. Attaching by hand requires the parent to be non-null.
    View root = inflater.inflate(R.layout.activity_web_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityWebViewBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // The order of these checks only decides which id the error reports when more than one is
      // absent.
      id = R.id.counterTextView;
      TextView counterTextView = ViewBindings.findChildViewById(rootView, id);
      if (counterTextView == null) {
        break missingId;
      }

      id = R.id.nextButton;
      ImageButton nextButton = ViewBindings.findChildViewById(rootView, id);
      if (nextButton == null) {
        break missingId;
      }

      id = R.id.prevButton;
      ImageButton prevButton = ViewBindings.findChildViewById(rootView, id);
      if (prevButton == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.searchContainer;
      LinearLayout searchContainer = ViewBindings.findChildViewById(rootView, id);
      if (searchContainer == null) {
        break missingId;
      }

      id = R.id.searchView;
      // A view with this id but of another class, such as the platform SearchView, fails with
      // ClassCastException here rather than yielding null.
      SearchView searchView = ViewBindings.findChildViewById(rootView, id);
      if (searchView == null) {
        break missingId;
      }

      id = R.id.webView;
      WebView webView = ViewBindings.findChildViewById(rootView, id);
      if (webView == null) {
        break missingId;
      }

      return new ActivityWebViewBinding((ConstraintLayout) rootView, counterTextView, nextButton,
          prevButton, progressBar, searchContainer, searchView, webView);
    }
    // Resolves the failing id to its resource name for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
