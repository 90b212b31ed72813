/*
 * Joins tokens into one string with the delimiter between them; Chat uses it to build group names.
 */
package dorreren.me.db;

import java.util.Iterator;

public abstract class StringJoinHelper {
    /**
     * For example Ann and Bob with a comma-space delimiter give Ann, Bob, and no tokens give an
     * empty string. Every token must be a CharSequence, and a null delimiter throws.
     */
    public static String join(CharSequence delimiter, Iterable tokens) {
        if (delimiter != null) {
            StringBuilder sb = new StringBuilder();
            Iterator it = tokens.iterator();
            if (it.hasNext()) {
                while (true) {
                    sb.append((CharSequence) it.next());
                    if (!it.hasNext())
                        break;
                    sb.append(delimiter);
                }
            }
            return sb.toString();
        }
        throw new NullPointerException("delimiter");
    }
}
