/*
 * Turns SectionFragment's argument bundle into a typed object: fromBundle reads sectionKey once
 * and throws IllegalArgumentException when it is absent or null, so getSectionKey always returns a
 * non-null key.
 */
package rennotix.android.pmz;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.navigation.NavArgs;

/**
 * Typed view of SectionFragment's required sectionKey argument.
 */
public class SectionFragmentArgs implements NavArgs {
  private final String sectionKey;

  private SectionFragmentArgs(@NonNull String sectionKey) {
    this.sectionKey = sectionKey;
  }

  @NonNull
  public static SectionFragmentArgs fromBundle(@NonNull Bundle bundle) {
    bundle.setClassLoader(SectionFragmentArgs.class.getClassLoader());
    String sectionKey = bundle.getString("sectionKey");
    if (sectionKey == null) {
      throw new IllegalArgumentException("Required argument \"sectionKey\" is missing or null.");
    }
    return new SectionFragmentArgs(sectionKey);
  }

  @NonNull
  public String getSectionKey() {
    return sectionKey;
  }
}
