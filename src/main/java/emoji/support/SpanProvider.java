/*
 * Interface with a spannable getter and a boolean addSpans over a character range.
 */
package emoji.support;

public interface SpanProvider {
    Object getSpannable();

    boolean addSpans(CharSequence charSequence, int i, int i2, final SpanOptions spanOptions);
}
