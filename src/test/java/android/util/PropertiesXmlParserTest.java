/*
 * Runs PropertiesXmlParser against the fixture file and checks its group selection by mode, by
 * names, and by mode then names. It also checks the fallbacks of getXmlPolicyList, the exact
 * matching of checkMatch, the dummy result on bad input, and the partial result when the XML is
 * malformed. Two tests also scan /proc/self/fd to confirm the parser closed the file, which ties
 * them to Linux.
 */
package android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PropertiesXmlParserTest {

    /**
     * Relative path, resolved against the working directory the tests run in.
     */
    private static final String XML = "src/test/resources/xml_assets.xml";
    /**
     * Expected result whenever nothing could be read or an argument is missing.
     */
    private static final Map<String, List<String>> DUMMY = Map.of("dummy", List.of());

    @Test
    public void modeKeepsMatchingGroupsWithModeFirstAndRepeatedValuesOnce() throws IOException {
        // Groups with mode "hide" are kept; each list starts with the mode and then the package
        // attributes, and a package repeated in the file appears once.
        Map<String, List<String>> result = new PropertiesXmlParser(XML, "hide", "package").getResult();

        assertEquals(Map.of(
                "launcher", List.of("hide", "com.example.game", "com.example.notes"),
                "extras", List.of("hide", "com.example.music")), result);
        assertFileNotHeldOpen();
    }

    @Test
    public void namesKeepListedGroups() throws IOException {
        Map<String, List<String>> result =
                new PropertiesXmlParser(XML, List.of("settings", "system"), "class").getResult();

        assertEquals(Map.of(
                "settings", List.of("com.example.bank.LoginActivity"),
                "system", List.of("com.example.dialer.CallActivity", "com.example.clock.AlarmActivity")),
                result);
        assertFileNotHeldOpen();
    }

    /** Fails while one of this process's file descriptors (Linux's /proc/self/fd) still points at XML. */
    private static void assertFileNotHeldOpen() throws IOException {
        // toRealPath makes the path absolute and resolves links so it can equal the fd link
        // targets; it throws if the fixture is missing.
        Path xml = new File(XML).toPath().toRealPath();
        try (Stream<Path> fds = Files.list(Path.of("/proc/self/fd"))) {
            assertFalse(fds.anyMatch(fd -> {
                try {
                    // An fd that has closed or is not a link throws, and is counted as not
                    // pointing at the file.
                    return Files.readSymbolicLink(fd).equals(xml);
                } catch (IOException e) {
                    return false;
                }
            }));
        }
    }

    @Test
    public void modeThenNamesDoesNotReadAStoredGroupAgain() {
        // The second "launcher" group (mode protect) would replace the one the mode pass stored.
        Map<String, List<String>> result =
                new PropertiesXmlParser(XML, List.of("launcher", "system"), "hide", "package").getResult();

        assertEquals(Map.of(
                "launcher", List.of("hide", "com.example.game", "com.example.notes"),
                "extras", List.of("hide", "com.example.music"),
                "system", List.of("com.example.dialer", "com.example.clock")), result);
    }

    @Test
    public void policyListFallsBackToEmptyOrDefaults() {
        Map<String, List<String>> result = new PropertiesXmlParser(XML, "protect", "package").getResult();
        List<String> defaults = List.of("com.example.a", "com.example.b");

        // settings has mode protect, so its list is ["protect", "com.example.bank"].
        assertEquals(List.of("protect", "com.example.bank"), PropertiesXmlParser.getXmlPolicyList(result, "settings"));
        // No extras group has mode protect, so the missing key gives an empty list.
        assertEquals(List.of(), PropertiesXmlParser.getXmlPolicyList(result, "extras"));
        // assertSame shows the defaults object itself comes back, not a copy.
        assertSame(defaults, PropertiesXmlParser.getXmlPolicyList(result, "extras", defaults));
    }

    @Test
    public void defaultsWinOnlyWhenTheFilesListIsShorter() {
        Map<String, List<String>> result = Map.of("g", List.of("x", "y"));

        // Two file entries against two defaults is not shorter, so the file's list wins.
        assertSame(result.get("g"), PropertiesXmlParser.getXmlPolicyList(result, "g", List.of("a", "b")));
        List<String> longer = List.of("a", "b", "c");
        // Two file entries against three defaults is shorter, so the defaults win.
        assertSame(longer, PropertiesXmlParser.getXmlPolicyList(result, "g", longer));
    }

    @Test
    public void checkMatchIsExactEquality() {
        List<String> list = List.of("com.example.game");

        assertTrue(PropertiesXmlParser.checkMatch(list, "com.example.game"));
        // A prefix is not a match; only whole equal entries count.
        assertFalse(PropertiesXmlParser.checkMatch(list, "com.example"));
        assertFalse(PropertiesXmlParser.checkMatch(Collections.emptyList(), "com.example.game"));
        // A null value gives false rather than an exception.
        assertFalse(PropertiesXmlParser.checkMatch(list, null));
    }

    @Test
    public void missingFileOrNullOrEmptyArgumentGivesDummy() {
        assertEquals(DUMMY, new PropertiesXmlParser("no/such/file.xml", "hide", "package").getResult());
        // The cast picks the String-mode constructor over the List one.
        assertEquals(DUMMY, new PropertiesXmlParser(XML, (String) null, "package").getResult());
        assertEquals(DUMMY, new PropertiesXmlParser(XML, "hide", "").getResult());
        assertEquals(DUMMY, new PropertiesXmlParser(XML, List.of(), "package").getResult());
        assertEquals(DUMMY, new PropertiesXmlParser(XML, List.of("system"), "", "package").getResult());
    }

    @Test
    public void malformedFileKeepsWhatWasStoredBeforeTheFault() throws Exception {
        File file = File.createTempFile("xml_assets", ".xml");
        file.deleteOnExit();
        // The asset in group b is never closed, so parsing fails at its </group>, after group a is
        // complete.
        Files.write(file.toPath(), ("<xml_assets version=\"1.0\">"
                + "<group name=\"a\" mode=\"hide\"><asset package=\"p1\"/></group>"
                + "<group name=\"b\" mode=\"hide\"><asset package=\"p2\"></group>")
                .getBytes(StandardCharsets.UTF_8));

        Map<String, List<String>> result = new PropertiesXmlParser(file.getPath(), "hide", "package").getResult();

        // Group b is absent because the fault comes before it is stored, while group a survives.
        assertEquals(Map.of("a", List.of("hide", "p1")), result);
    }
}
