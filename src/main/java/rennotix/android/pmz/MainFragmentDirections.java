/*
 * Provides two navigation actions that leave the main screen: one to a section screen carrying a
 * required "sectionKey", and one to a category screen carrying a required "categoryKey". Each
 * static factory passes its string to a private constructor that rejects null, so every action
 * object holds a non-null key from the moment it is created. The setters can replace the key but
 * also reject null. getArguments copies the key into a new Bundle, and equals, hashCode and
 * toString combine the key with the id returned by getActionId.
 */
package rennotix.android.pmz;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.navigation.NavDirections;

import java.util.HashMap;

public class MainFragmentDirections {
  private MainFragmentDirections() {
  }

  @NonNull
  @SuppressWarnings("unchecked")
  public static ActionMainFragmentToSectionFragment actionMainFragmentToSectionFragment(
      @NonNull String sectionKey) {
    // This factory is the only way to create the action, so a null sectionKey fails here with
    // IllegalArgumentException, before any navigation happens.
    return new ActionMainFragmentToSectionFragment(sectionKey);
  }

  @NonNull
  @SuppressWarnings("unchecked")
  public static ActionMainFragmentToCategoryFragment actionMainFragmentToCategoryFragment(
      @NonNull String categoryKey) {
    return new ActionMainFragmentToCategoryFragment(categoryKey);
  }

  @SuppressWarnings("unchecked")
  public static class ActionMainFragmentToSectionFragment implements NavDirections {
    /**
     * Always holds "sectionKey" once construction returns.
     */
    private final HashMap arguments = new HashMap();

    @SuppressWarnings("unchecked")
    private ActionMainFragmentToSectionFragment(@NonNull String sectionKey) {
      // The explicit check is needed because @NonNull is only an annotation and does not stop a
      // null at runtime.
      if (sectionKey == null) {
        throw new IllegalArgumentException("Argument \"sectionKey\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("sectionKey", sectionKey);
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public ActionMainFragmentToSectionFragment setSectionKey(@NonNull String sectionKey) {
      if (sectionKey == null) {
        throw new IllegalArgumentException("Argument \"sectionKey\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("sectionKey", sectionKey);
      return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    @NonNull
    public Bundle getArguments() {
      Bundle __result = new Bundle();
      // The guard always passes for objects from the factory, so the Bundle always contains
      // "sectionKey".
      if (arguments.containsKey("sectionKey")) {
        String sectionKey = (String) arguments.get("sectionKey");
        __result.putString("sectionKey", sectionKey);
      }
      return __result;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public String getSectionKey() {
      return (String) arguments.get("sectionKey");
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
      ActionMainFragmentToSectionFragment that = (ActionMainFragmentToSectionFragment) object;
      // Presence and value of the key are compared first, then the action id; two actions with the
      // same key are equal.
      if (arguments.containsKey("sectionKey") != that.arguments.containsKey("sectionKey")) {
        return false;
      }
      if (getSectionKey() != null ? !getSectionKey().equals(that.getSectionKey()) : that.getSectionKey() != null) {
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
      result = 31 * result + (getSectionKey() != null ? getSectionKey().hashCode() : 0);
      // For sectionKey "a" (hash 97), the result is 31 * (31 + 97) + actionId, which is 3968 +
      // actionId.
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    @SuppressWarnings("unchecked")
    public String toString() {
      return "ActionMainFragmentToSectionFragment(actionId=" + getActionId() + "){"
          + "sectionKey=" + getSectionKey()
          + "}";
    }

    @Override
    @SuppressWarnings("unchecked")
    public int getActionId() {
      // Fixed id from R.id for this action; it also takes part in equals, hashCode and toString.
      return R.id.action_mainFragment_to_sectionFragment;
    }
  }

  @SuppressWarnings("unchecked")
  public static class ActionMainFragmentToCategoryFragment implements NavDirections {
    private final HashMap arguments = new HashMap();

    @SuppressWarnings("unchecked")
    private ActionMainFragmentToCategoryFragment(@NonNull String categoryKey) {
      // Rejects null the same way as the section action, so getCategoryKey never returns null.
      if (categoryKey == null) {
        throw new IllegalArgumentException("Argument \"categoryKey\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("categoryKey", categoryKey);
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public ActionMainFragmentToCategoryFragment setCategoryKey(@NonNull String categoryKey) {
      // Replaces the key under the same rule as the constructor and returns this object for
      // chaining.
      if (categoryKey == null) {
        throw new IllegalArgumentException("Argument \"categoryKey\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("categoryKey", categoryKey);
      return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    @NonNull
    public Bundle getArguments() {
      Bundle __result = new Bundle();
      // Writes the key under the same name that CategoryFragmentArgs.fromBundle requires; that
      // method throws if the name is absent or its value is null.
      if (arguments.containsKey("categoryKey")) {
        String categoryKey = (String) arguments.get("categoryKey");
        __result.putString("categoryKey", categoryKey);
      }
      return __result;
    }

    @SuppressWarnings("unchecked")
    @NonNull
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
      ActionMainFragmentToCategoryFragment that = (ActionMainFragmentToCategoryFragment) object;
      if (arguments.containsKey("categoryKey") != that.arguments.containsKey("categoryKey")) {
        return false;
      }
      // Null-aware comparison; in practice both sides are non-null, because the constructor and
      // the setter reject null.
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
      // Mixes the action id into the hash, so a section action and a category action with the same
      // key string hash differently unless their ids coincide.
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    @SuppressWarnings("unchecked")
    public String toString() {
      return "ActionMainFragmentToCategoryFragment(actionId=" + getActionId() + "){"
          + "categoryKey=" + getCategoryKey()
          + "}";
    }

    @Override
    @SuppressWarnings("unchecked")
    public int getActionId() {
      // Id of the main-to-category action; equals compares it as well as the key.
      return R.id.action_mainFragment_to_categoryFragment;
    }
  }
}
