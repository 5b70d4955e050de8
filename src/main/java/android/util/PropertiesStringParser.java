/*
 * Turns a string such as "a=1;b=2" into a map from key to integer. The string is split into items
 * on one separator, and each item is split into a key and a value on the other. Parsing happens
 * once in the constructor, and getResult hands out the filled map.
 */
package android.util;

import java.util.HashMap;
import java.util.Map;

public class PropertiesStringParser {

    private static final String TAG = "PropertiesStringParser";
    private static final boolean DEBUG = false;

    private Map<String, Integer> final_result = new HashMap<String, Integer>();

    /**
     * firstsepar : delimiter between the key and the value of one item
     *
     * secondsepar: delimiter between the items (ex. ";")
     */

    public PropertiesStringParser(String pending, String firstsepar, String secondsepar) {

        // Both separators go to String.split, so they are treated as regular expressions, which
        // means characters like "|" or "." must be escaped. Trailing empty items are dropped by
        // split.
        String [] subs = splitItems(pending, secondsepar);
        startParser(subs, firstsepar);

    }

    /**
     * Substring test: true when property occurs anywhere in compare, e.g. "ab;cd" contains "cd".
     */
    public static boolean checkMatch (String compare, String property) {

        return compare.contains(property);
    }

    public Map<String, Integer> getResult() {
        // An empty map gets the entry "dummy"→0. The map itself is returned, so that entry stays
        // for later calls.
        if (final_result.size() == 0) {
            dumpe("INFO: Map<String, int> is null, Filling dummy data.");
            final_result.put("dummy", 0);
        }
        return final_result;
    }

    private String[] splitItems (String all, String secondsepar) {

        return all.split(secondsepar);
    }

    private void startParser (String[] subs, String firstsepar) {

        for (String item : subs) {

            // Fields past the second are ignored: "a=1=2" stores a→1. A repeated key keeps its
            // last value.
            String [] parts = item.split(firstsepar);
            // An item without a value (such as "" or "a") is skipped.
            if (parts.length < 2) {
                continue;
            }

            try {
                final_result.put(parts[0], Integer.parseInt(parts[1]));
            } catch (NumberFormatException e) {
                // A non-numeric or out-of-int-range value, such as "a=x", is stored as 0.
                final_result.put(parts[0], 0);
            }
        }
    }

    private static void dumpi(String msg) {
        if (DEBUG) Log.i(TAG, msg);
    }

    private static void dumpe(String msg) {
        Log.i(TAG, msg);
    }
}
