/*
 * Picks one of three PropertiesXmlParser constructors depending on whether names and mode were
 * given, prints the parsed group map, then optionally prints one group's policy list and whether
 * it holds a value. It can also print a PropertiesStringParser reading of a "key=value;..."
 * string. Nothing is checked; every step only prints.
 */
package android.util;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * An example caller, not a test: it asserts nothing, and surefire's default includes leave it out
 * of the plain test run. Run it as the README shows, with -Dxml, -Dmode, -Dnames, -Dasset,
 * -Dgroup, -Dcheck and -Dprops for its input.
 */
@RunWith(RobolectricTestRunner.class)
public class PropertiesExample {

    @Test
    public void run() {
        String xml = System.getProperty("xml", "src/test/resources/xml_assets.xml");
        String mode = System.getProperty("mode");
        String names = System.getProperty("names");
        String asset = System.getProperty("asset", PropertiesXmlParser.ATTR_ASSET_PACKAGE);
        String group = System.getProperty("group");
        String check = System.getProperty("check");
        String props = System.getProperty("props");

        PropertiesXmlParser parser;
        // With no names the mode-only constructor runs, and mode defaults to MODE_HIDE; names
        // alone use the names constructor; both together use the constructor that takes names and
        // mode.
        if (names == null) {
            parser = new PropertiesXmlParser(xml, mode == null ? PropertiesXmlParser.MODE_HIDE : mode, asset);
        } else if (mode == null) {
            // Names are split on commas without trimming, so -Dnames=settings,system gives
            // ["settings", "system"], but "settings, system" keeps the leading space in the second
            // name.
            parser = new PropertiesXmlParser(xml, Arrays.asList(names.split(",")), asset);
        } else {
            parser = new PropertiesXmlParser(xml, Arrays.asList(names.split(",")), mode, asset);
        }
        Map<String, List<String>> result = parser.getResult();
        System.out.println("result: " + result);

        if (group != null) {
            List<String> list = PropertiesXmlParser.getXmlPolicyList(result, group);
            System.out.println("list of " + group + ": " + list);
            // The check value is only used when group or props is also set.
            if (check != null) {
                System.out.println("list holds " + check + ": " + PropertiesXmlParser.checkMatch(list, check));
            }
        }
        if (props != null) {
            // "=" separates a key from its value and ";" separates items, so "hide=1;protect=0"
            // reads as hide→1, protect→0.
            System.out.println("props: " + new PropertiesStringParser(props, "=", ";").getResult());
            if (check != null) {
                System.out.println("props contain " + check + ": " + PropertiesStringParser.checkMatch(props, check));
            }
        }
    }
}
