/*
 * Holds the one required "categoryKey" string argument for a navigation destination and converts
 * it between a Bundle, a SavedStateHandle and typed access. fromBundle and fromSavedStateHandle
 * read the key, reject a missing or null value with IllegalArgumentException, and store it in the
 * private map. toBundle and toSavedStateHandle write it back out under the same name. The Builder
 * either starts a map from a key or copies another instance's map, then hands it to the private
 * map constructor, so every instance made through the public paths holds a non-null key.
 */
package rennotix.android.pmz;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.lifecycle.SavedStateHandle;
import androidx.navigation.NavArgs;

import java.util.HashMap;

public class CategoryFragmentArgs implements NavArgs {
  /**
   * Raw map keyed by argument name; the only key ever stored is "categoryKey", and its value is
   * always a String.
   */
  private final HashMap arguments = new HashMap();

  private CategoryFragmentArgs() {
  }

  @SuppressWarnings("unchecked")
  private CategoryFragmentArgs(HashMap argumentsMap) {
    // Copies the entries rather than keeping the caller's map, so a later Builder.setCategoryKey
    // call does not change an instance that was already built.
    this.arguments.putAll(argumentsMap);
  }

  @NonNull
  @SuppressWarnings("unchecked")
  public static CategoryFragmentArgs fromBundle(@NonNull Bundle bundle) {
    CategoryFragmentArgs __result = new CategoryFragmentArgs();
    // Points the bundle at this class's loader before anything is read, so that unparcelling its
    // contents uses the app's class loader.
    bundle.setClassLoader(CategoryFragmentArgs.class.getClassLoader());
    // A key that is present but null is rejected just like a missing key, so getCategoryKey on any
    // instance returned here never yields null.
    if (bundle.containsKey("categoryKey")) {
      String categoryKey;
      categoryKey = bundle.getString("categoryKey");
      if (categoryKey == null) {
        throw new IllegalArgumentException("Argument \"categoryKey\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("categoryKey", categoryKey);
    } else {
      throw new IllegalArgumentException("Required argument \"categoryKey\" is missing and does not have an android:defaultValue");
    }
    return __result;
  }

  @NonNull
  @SuppressWarnings("unchecked")
  public static CategoryFragmentArgs fromSavedStateHandle(
      @NonNull SavedStateHandle savedStateHandle) {
    CategoryFragmentArgs __result = new CategoryFragmentArgs();
    // Same two checks as fromBundle, applied to the SavedStateHandle; no class-loader step is
    // needed here.
    if (savedStateHandle.contains("categoryKey")) {
      String categoryKey;
      categoryKey = savedStateHandle.get("categoryKey");
      if (categoryKey == null) {
        throw new IllegalArgumentException("Argument \"categoryKey\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("categoryKey", categoryKey);
    } else {
      throw new IllegalArgumentException("Required argument \"categoryKey\" is missing and does not have an android:defaultValue");
    }
    return __result;
  }

  @NonNull
  @SuppressWarnings("unchecked")
  public String getCategoryKey() {
    // Unchecked cast; it holds because only Strings are ever put under this key.
    return (String) arguments.get("categoryKey");
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public Bundle toBundle() {
    Bundle __result = new Bundle();
    // For instances built through the public paths the key is always present, so the Bundle always
    // carries "categoryKey".
    if (arguments.containsKey("categoryKey")) {
      String categoryKey = (String) arguments.get("categoryKey");
      __result.putString("categoryKey", categoryKey);
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public SavedStateHandle toSavedStateHandle() {
    SavedStateHandle __result = new SavedStateHandle();
    if (arguments.containsKey("categoryKey")) {
      String categoryKey = (String) arguments.get("categoryKey");
      __result.set("categoryKey", categoryKey);
    }
    return __result;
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
    CategoryFragmentArgs that = (CategoryFragmentArgs) object;
    // Key presence is compared first, then the values with a null-aware equals; for example, two
    // instances both holding "fruit" are equal.
    if (arguments.containsKey("categoryKey") != that.arguments.containsKey("categoryKey")) {
      return false;
    }
    if (getCategoryKey() != null ? !getCategoryKey().equals(that.getCategoryKey()) : that.getCategoryKey() != null) {
      return false;
    }
    return true;
  }

  @Override
  @SuppressWarnings("unchecked")
  public int hashCode() {
    int result = 1;
    // Starts from 1, as in the usual 31-multiplier pattern; for key "a" (hash 97) the result is 31
    // * 1 + 97 = 128.
    result = 31 * result + (getCategoryKey() != null ? getCategoryKey().hashCode() : 0);
    return result;
  }

  @Override
  @SuppressWarnings("unchecked")
  public String toString() {
    return "CategoryFragmentArgs{"
        + "categoryKey=" + getCategoryKey()
        + "}";
  }

  /**
   * Builds instances either from a fresh key or from a copy of an existing instance's arguments.
   */
  public static final class Builder {
    private final HashMap arguments = new HashMap();

    @SuppressWarnings("unchecked")
    public Builder(@NonNull String categoryKey) {
      if (categoryKey == null) {
        throw new IllegalArgumentException("Argument \"categoryKey\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("categoryKey", categoryKey);
    }

    @SuppressWarnings("unchecked")
    public Builder(@NonNull CategoryFragmentArgs original) {
      // Copies the original's map, so setCategoryKey on this builder leaves the original
      // unchanged.
      this.arguments.putAll(original.arguments);
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public CategoryFragmentArgs build() {
      // The constructor copies this map, so build, then setCategoryKey, then build again yields
      // two independent instances.
      CategoryFragmentArgs result = new CategoryFragmentArgs(arguments);
      return result;
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public Builder setCategoryKey(@NonNull String categoryKey) {
      // Needed because @NonNull is not enforced at runtime; a null here would otherwise reach
      // getCategoryKey, which is declared non-null.
      if (categoryKey == null) {
        throw new IllegalArgumentException("Argument \"categoryKey\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("categoryKey", categoryKey);
      return this;
    }

    @SuppressWarnings({"unchecked","GetterOnBuilder"})
    @NonNull
    public String getCategoryKey() {
      return (String) arguments.get("categoryKey");
    }
  }
}
