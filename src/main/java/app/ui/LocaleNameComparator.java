/*
 * Orders country codes by their country names as shown in a given locale. Each String becomes a
 * country-only Locale, and the collator compares the display names, so sorting follows that
 * language's rules.
 */
package app.ui;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

public final class LocaleNameComparator implements Comparator {
    public final Collator collator;
    public final Locale locale;

    public LocaleNameComparator(Collator collator, Locale locale) {
        this.collator = collator;
        this.locale = locale;
    }

    @Override
    public int compare(Object obj, Object obj2) {
        Locale country1 = new Locale("", (String) obj);
        Locale country2 = new Locale("", (String) obj2);
        return this.collator.compare(country1.getDisplayCountry(this.locale), country2.getDisplayCountry(this.locale));
    }
}
