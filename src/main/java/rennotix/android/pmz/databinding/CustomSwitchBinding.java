/*
 * Binds the custom_switch layout, whose root is itself the Switch. No child lookup occurs: bind
 * casts the root and stores it both as rootView and as customSwitch, so both fields refer to the
 * same view.
 */
package rennotix.android.pmz.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import rennotix.android.pmz.R;

public final class CustomSwitchBinding implements ViewBinding {
  @NonNull
  private final Switch rootView;

  @NonNull
  public final Switch customSwitch;

  private CustomSwitchBinding(@NonNull Switch rootView, @NonNull Switch customSwitch) {
    this.rootView = rootView;
    this.customSwitch = customSwitch;
  }

  @Override
  @NonNull
  public Switch getRoot() {
    return rootView;
  }

  @NonNull
  public static CustomSwitchBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CustomSwitchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Returns the inflated Switch root, not parent, since attachToRoot is false.
    View root = inflater.inflate(R.layout.custom_switch, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CustomSwitchBinding bind(@NonNull View rootView) {
    // With no child lookup in this bind, nothing else here would reject a null root before the
    // casts.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    Switch customSwitch = (Switch) rootView;

    return new CustomSwitchBinding((Switch) rootView, customSwitch);
  }
}
