/*
 * Builds the navigation step from a section screen to one category: the returned NavDirections
 * pairs the action id with a new bundle, made on each getArguments call, that carries categoryKey.
 */
package rennotix.android.pmz;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.navigation.NavDirections;

public class SectionFragmentDirections {
  private SectionFragmentDirections() {
  }

  @NonNull
  public static NavDirections actionSectionFragmentToCategoryFragment(@NonNull String categoryKey) {
    return new NavDirections() {
      @Override
      public int getActionId() {
        return R.id.action_sectionFragment_to_categoryFragment;
      }

      @NonNull
      @Override
      public Bundle getArguments() {
        Bundle result = new Bundle();
        result.putString("categoryKey", categoryKey);
        return result;
      }
    };
  }
}
