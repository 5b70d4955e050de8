/*
 * Pins PropertiesStringParser: separated items become a map from key to int, and its static
 * checkMatch is a substring test on the raw string.
 */
package android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PropertiesStringParserTest {

    @Test
    public void parsesItemsIntoIntsWithLastValueWinningAndNonNumericAsZero() {
        Map<String, Integer> result = new PropertiesStringParser("a=1;b=x;a=3", "=", ";").getResult();

        // "a" appears twice, so 3 replaces 1; "x" is not a number, so b maps to 0 instead of
        // failing.
        assertEquals(Map.of("a", 3, "b", 0), result);
    }

    @Test
    public void itemsWithoutAValueAreSkippedAndNoItemsGivesDummy() {
        // Neither ";" nor "" yields an item with a value, so the result falls back to the single
        // entry dummy→0.
        assertEquals(Map.of("dummy", 0), new PropertiesStringParser(";", "=", ";").getResult());
        assertEquals(Map.of("dummy", 0), new PropertiesStringParser("", "=", ";").getResult());
        // "a" has no "=" and is dropped, while "b=2" is kept.
        assertEquals(Map.of("b", 2), new PropertiesStringParser("a;b=2", "=", ";").getResult());
    }

    @Test
    public void checkMatchIsASubstringTest() {
        assertTrue(PropertiesStringParser.checkMatch("hide=1;protect=0", "protect"));
        // The raw string is searched, not the keys, so any substring such as "=1;p" would also
        // match.
        assertFalse(PropertiesStringParser.checkMatch("hide=1;protect=0", "client"));
    }
}
