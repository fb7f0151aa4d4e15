/*
 * Describes the one navigation action from the category screen to the search screen, which carries
 * an optional "categoryKey" string. The factory returns an action with no key stored.
 * setCategoryKey may store any value, including null, and returns the same object for chaining.
 * getArguments always puts the key into the Bundle, using null when it was never set. equals and
 * hashCode also include the action id.
 */
package rennotix.android.pmz;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.navigation.NavDirections;

import java.util.HashMap;

public class CategoryFragmentDirections {
  private CategoryFragmentDirections() {
  }

  @NonNull
  @SuppressWarnings("unchecked")
  public static ActionCategoryFragmentToSearchFragment actionCategoryFragmentToSearchFragment() {
    return new ActionCategoryFragmentToSearchFragment();
  }

  @SuppressWarnings("unchecked")
  public static class ActionCategoryFragmentToSearchFragment implements NavDirections {
    /**
     * May hold no entry, or an entry whose value is null; equals treats these two states as
     * different, but getArguments does not.
     */
    private final HashMap arguments = new HashMap();

    private ActionCategoryFragmentToSearchFragment() {
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public ActionCategoryFragmentToSearchFragment setCategoryKey(@Nullable String categoryKey) {
      // Unlike the setters in MainFragmentDirections, this one accepts null without throwing.
      this.arguments.put("categoryKey", categoryKey);
      return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    @NonNull
    public Bundle getArguments() {
      Bundle __result = new Bundle();
      if (arguments.containsKey("categoryKey")) {
        String categoryKey = (String) arguments.get("categoryKey");
        __result.putString("categoryKey", categoryKey);
      } else {
        // Writes an explicit null so the resulting Bundle contains "categoryKey" whether or not a
        // value was set.
        __result.putString("categoryKey", null);
      }
      return __result;
    }

    @SuppressWarnings("unchecked")
    @Nullable
    public String getCategoryKey() {
      return (String) arguments.get("categoryKey");
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean equals(Object object) {
      if (this == object) {
        return true;
      }
      if (object == null || getClass() != object.getClass()) {
        return false;
      }
      ActionCategoryFragmentToSearchFragment that = (ActionCategoryFragmentToSearchFragment) object;
      // An action never given a key and one given null both return null from getCategoryKey, but
      // they differ here and so are not equal.
      if (arguments.containsKey("categoryKey") != that.arguments.containsKey("categoryKey")) {
        return false;
      }
      if (getCategoryKey() != null ? !getCategoryKey().equals(that.getCategoryKey()) : that.getCategoryKey() != null) {
        return false;
      }
      if (getActionId() != that.getActionId()) {
        return false;
      }
      return true;
    }

    @Override
    @SuppressWarnings("unchecked")
    public int hashCode() {
      int result = 1;
      result = 31 * result + (getCategoryKey() != null ? getCategoryKey().hashCode() : 0);
      // With no key set, the result is 31 * (31 * 1 + 0) + actionId, which is 961 + actionId.
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    @SuppressWarnings("unchecked")
    public String toString() {
      return "ActionCategoryFragmentToSearchFragment(actionId=" + getActionId() + "){"
          + "categoryKey=" + getCategoryKey()
          + "}";
    }

    @Override
    @SuppressWarnings("unchecked")
    public int getActionId() {
      // The action id comes from the app's R.id resources and is the value equals and hashCode
      // compare.
      return R.id.action_categoryFragment_to_searchFragment;
    }
  }
}
