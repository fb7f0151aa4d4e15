/*
 * Maps the single NonSwipeableViewPager of the card_view_with_view_pager layout to a typed field
 * under a FrameLayout root. inflate creates the layout and passes its root to bind, which needs
 * only one lookup and so checks it inline instead of through a labeled block.
 */
package rennotix.android.pmz.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import rennotix.android.pmz.R;
import rennotix.android.pmz.payment.NonSwipeableViewPager;

public final class CardViewWithViewPagerBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final NonSwipeableViewPager cardViewViewPager;

  private CardViewWithViewPagerBinding(@NonNull FrameLayout rootView,
      @NonNull NonSwipeableViewPager cardViewViewPager) {
    this.rootView = rootView;
    this.cardViewViewPager = cardViewViewPager;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CardViewWithViewPagerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CardViewWithViewPagerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false makes inflate return the layout root rather than parent, which bind casts
    // to FrameLayout.
    View root = inflater.inflate(R.layout.card_view_with_view_pager, parent, false);
    if (attachToParent) {
      // parent must be non-null when attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CardViewWithViewPagerBinding bind(@NonNull View rootView) {
    int id = R.id.cardViewViewPager;
    NonSwipeableViewPager cardViewViewPager = ViewBindings.findChildViewById(rootView, id);
    if (cardViewViewPager == null) {
      // The message carries the id's resource name, one ending in id/cardViewViewPager.
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    return new CardViewWithViewPagerBinding((FrameLayout) rootView, cardViewViewPager);
  }
}
