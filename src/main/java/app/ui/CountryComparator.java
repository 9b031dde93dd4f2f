package app.ui;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

/** Sorts ISO region codes by their country display name in the given locale. */
public final class CountryComparator implements Comparator<String> {
  public final Collator collator;
  public final Locale locale;

  public CountryComparator(Collator collator, Locale locale) {
    this.collator = collator;
    this.locale = locale;
  }

  /**
   * Codes are compared by localized country name, so two codes with the same display name compare
   * as equal; unknown codes compare by whatever name the platform returns for them.
   */
  @Override public int compare(String left, String right) {
    String leftName = new Locale("", left).getDisplayCountry(locale);
    String rightName = new Locale("", right).getDisplayCountry(locale);
    // The collator decides accent and case ordering in that language.
    return collator.compare(leftName, rightName);
  }
}
