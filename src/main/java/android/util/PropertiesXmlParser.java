/*
 * Reads an XML file of group elements holding asset elements, and builds a map from group name to
 * a list of strings. Each list holds the value of one chosen attribute from each asset, preceded
 * by the group's mode when a mode was given. The constructors select groups by mode, by a name
 * list, or by both. Each selector gets its own pull-parser pass over the file, mode first, and
 * every chosen group is read by findGroupGetAsset into final_result. getResult returns that map,
 * and the static helpers look up and match lists from such a map. Bad arguments, a missing file or
 * a parse error leave fewer or no groups.
 */
package android.util;

import android.os.SystemClock;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class PropertiesXmlParser {

    private static final String TAG = "PropertiesXmlParser";
    private static final boolean DEBUG = false;

    /**
     * Group name to collected strings. The first group stored under a name wins, since
     * findGroupGetAsset skips names already present.
     */
    private Map<String, List<String>> final_result = new HashMap<>();

    /**
     * A non-null mMode makes findGroupGetAsset also record group modes. mMode and mGroupList also
     * drive the early-return guards of the two load methods.
     */
    private String mMode;
    private String mSourcePath;
    private List<String> mGroupList;

    // XML version V1.0
    private static final String TAG_ROOT_ASSETS = "xml_assets";
    /**
     * Tag and attribute names compared with equals, so matching is case-sensitive.
     */
    private static final String TAG_GROUP = "group";
    private static final String TAG_ASSET = "asset";
    private static final String ATTR_GROUP_NAME = "name";
    private static final String ATTR_GROUP_MODE = "mode";
    /**
     * Mode values. In the mode pass, a group is chosen only when its mode attribute equals the
     * constructor's mode string exactly.
     */
    public static final String MODE_HIDE = "hide";
    public static final String MODE_PROTECT = "protect";

    private static final String ATTR_VERSION = "version";
    private static final String ASSET_FILE_VERSION = "1.0";

    // asset "policy" attributes
    public static final String ATTR_ASSET_CLIENT = "client";
    /**
     * Asset attribute names. The constructors' asset argument picks which attribute
     * findGroupGetAsset reads from each asset tag.
     */
    public static final String ATTR_ASSET_PACKAGE = "package";
    public static final String ATTR_ASSET_CLASS = "class";
    public static final String ATTR_ASSET_FORMAT = "format";


    /**
     * Selects groups by mode and by name. The fields are set before the checks, and a null or
     * empty argument returns with final_result empty, so getResult yields only the dummy entry.
     * The mode pass runs first, and a group chosen by both passes keeps the list built in the mode
     * pass.
     */
    public PropertiesXmlParser(String xmlPath, List<String> grepName, String mode, String asset) {

        mMode = mode;
        mGroupList = grepName;
        mSourcePath = xmlPath;

        if (asset == null || mode == null || grepName == null) {
            dumpi("object is null!. grepName : " + grepName + ", Mode: " + mode + ", asset: " + asset);
            return;
        }
        if ("".equals(asset) || "".equals(mode) || grepName.size() == 0) {
            dumpi("object is not condition!. grepName : " + grepName.size() + ", Mode:" + mode + ", asset: " + "".equals(asset));
            return;
        }

        long startTime = SystemClock.uptimeMillis();
        dumpi("INFO: START_DOCUMENT <" + mSourcePath + ">.");

        loadPrivilegeDefaults();
        loadModeAttrFromGrep(mode, asset);
        loadListAttrFromGrep(grepName, asset);

        // The uptime difference in milliseconds divided by 1000 gives seconds, e.g. 250 ms becomes
        // 0.25. It is only logged when DEBUG is on.
        float timeElapsed = (SystemClock.uptimeMillis()
                - startTime) / 1000.0F;
        dumpi("Time to scan xml: " + timeElapsed + " seconds");
        dumpi("INFO: END_DOCUMENT <" + mSourcePath + ">.");

    }

    /**
     * Mode-only selection. mGroupList stays null, and each stored list starts with the group's
     * mode.
     */
    public PropertiesXmlParser(String xmlPath, String mode, String asset) {

        mMode = mode;
        mGroupList = null;
        mSourcePath = xmlPath;

        if (asset == null || mode == null) {
            dumpi("object is null!. Mode : " + mode + ", asset: " + asset);
            return;
        }
        if ("".equals(asset) || "".equals(mode)) {
            dumpi("object is not condition!. Mode: " + mode + ", asset: " + "".equals(asset));
            return;
        }

        long startTime = SystemClock.uptimeMillis();
        dumpi("INFO: START_DOCUMENT <" + mSourcePath + ">.");

        loadPrivilegeDefaults();
        loadModeAttrFromGrep(mode, asset);

        float timeElapsed = (SystemClock.uptimeMillis()
                - startTime) / 1000.0F;
        dumpi("Time to scan xml: " + timeElapsed + " seconds");
        dumpi("INFO: END_DOCUMENT <" + mSourcePath + ">.");
    }

    /**
     * Name-only selection. mMode is null, so group modes are not recorded and lists hold only
     * asset attribute values.
     */
    public PropertiesXmlParser(String xmlPath, List<String> grepName, String asset) {

        mMode = null;
        mGroupList = grepName;
        mSourcePath = xmlPath;

        if (asset == null || grepName == null) {
            dumpi("object is null!. grepName : " + grepName + ", asset: " + asset);
            return;
        }
        if ("".equals(asset) || grepName.size() == 0) {
            dumpi("object is not condition!. grepName : " + grepName.size() + ", asset: " + "".equals(asset));
            return;
        }

        long startTime = SystemClock.uptimeMillis();
        dumpi("INFO: START_DOCUMENT <" + mSourcePath + ">.");

        loadPrivilegeDefaults();
        loadListAttrFromGrep(grepName, asset);

        float timeElapsed = (SystemClock.uptimeMillis()
                - startTime) / 1000.0F;
        dumpi("Time to scan xml: " + timeElapsed + " seconds");
        dumpi("INFO: END_DOCUMENT <" + mSourcePath + ">.");
    }

    /**
     * An empty map gets "dummy" mapped to an empty list. The map itself is returned, so the entry
     * persists and callers' changes reach this object.
     */
    public Map<String, List<String>> getResult() {
        if (final_result.size() == 0) {
            dumpe("INFO: Map<String, List<String>> is null, Filling dummy data.");
            final_result.put("dummy", new ArrayList<>());
        }
        return final_result;
    }

    /**
     * Returns the stored list itself, or a new empty list that is not put into policyMap.
     */
    public static List<String> getXmlPolicyList(Map<String, List<String>> policyMap, String oper) {
        List<String> outList;
        if (policyMap.get(oper) != null) {
            outList = policyMap.get(oper);
        } else {
            // Error case ,Prepares default data.
            dumpe("INFO: " + oper + " is null, Filling defaultList data.");
            outList = new ArrayList<>();
        }
        return outList;
    }

    /**
     * Returns the stored list unless it has fewer entries than defaultList, or when oper is
     * absent. E.g. a stored ["hide","a"] against a three-entry default yields the default.
     */
    public static List<String> getXmlPolicyList(Map<String, List<String>> policyMap, String oper, List<String> defaultList) {
        List<String> outList;
        if (policyMap.get(oper) != null) {
            outList = policyMap.get(oper);
            if (outList.size() < defaultList.size()) {
                outList = defaultList;
            }
        } else {
            // Error case ,Prepares default data.
            outList = defaultList;
            dumpe("INFO: " + oper + " is null, Filling defaultList data.");
        }
        return outList;
    }

    /**
     * Exact element match via equals, unlike PropertiesStringParser.checkMatch, which tests
     * substrings. A null or empty source, or a null param, gives false.
     */
    public static boolean checkMatch (List<String> source, String param) {

        if (source == null || source.isEmpty() || param == null) {
            return false;
        }
        return source.indexOf(param) != -1;
    }

    private void loadPrivilegeDefaults() {
    }

    //Read the asset attributes (and nested group modes) of the current group, store them in final_result.
    private XmlPullParser findGroupGetAsset(XmlPullParser parser, String assetName) {
        // Must be entered with the parser on a group start tag. The loop handles that event first,
        // so under a mode the group's own mode becomes the first entry. Example: group "g" with
        // mode "hide", two assets with package="p", asset "package": g→["hide","p"].
        try {
            int eventType = parser.getEventType();
            String groupName = parser.getAttributeValue(null, ATTR_GROUP_NAME);
            // For an already stored name, the parser is returned without advancing. The caller's
            // loop then walks the group's children, where it ignores asset tags.
            if (final_result.get(groupName) != null) {
                dumpi("The group: " + groupName + ", already exists!. ");
                return parser;
            }

            List<String> outList = new ArrayList<>();

            dumpi("read group start.");
            dumpi("---groupName: " + groupName);
            while (true) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        String tagName = parser.getName();
                        if (tagName.equals(TAG_GROUP)) {
                            if (mMode != null) {
                                String mode = parser.getAttributeValue(null, ATTR_GROUP_MODE);
                                dumpi("----group mode: " + mode);
                                if(mode != null) {
                                    outList.add(mode);
                                }
                            }
                        } else if (tagName.equals(TAG_ASSET)) {
                            // An asset lacking the attribute yields null, which is added once like
                            // any other value. Repeats are skipped, so entries keep the order of
                            // first appearance.
                            String attr = parser.getAttributeValue(null, assetName);
                            if (outList.indexOf(attr) == -1) {
                                dumpi("----asset attr: " + attr);
                                outList.add(attr);
                            }
                        } else {
                            dumpi("This asset is not specified for the time being");
                            break;
                        }
                        break;
                    default:
                        break;
                }

                eventType = parser.next();

                // Stops at the first group end tag, including a nested group's. The parser is left
                // on that tag, so the caller's next() continues after it, and any remaining
                // children of an outer group fall to the caller's loop.
                if (eventType == XmlPullParser.END_TAG) {
                    if (TAG_GROUP.equals(parser.getName())) {
                        break;
                    }
                }
            }
            dumpi("read group end.");
            // The list is stored only after the loop completes, so an exception leaves this group
            // out entirely.
            final_result.put(groupName, outList);
        } catch (XmlPullParserException e) {
            Log.w(TAG, "XML parser exception reading xml assets", e);
        } catch (IOException e) {
            Log.w(TAG, "I/O exception reading xml assets", e);
        }
        return parser;
    }

    /**
     * Mode pass: walks every event until END_DOCUMENT and hands each group whose mode attribute
     * equals mode to findGroupGetAsset. Groups without a mode attribute are passed over.
     */
    private void loadModeAttrFromGrep(String mode, String asset) {

        File file = new File(mSourcePath);
        dumpi("Mode: " + mode);
        dumpi("asset: " + asset);

        // Returns when the map already holds entries and no name list was given.
        if (!final_result.isEmpty() && mGroupList == null) {
            dumpi("already exec loadPrivilegeXmlFromGrep!.");
            return;
        }

        if (file.exists()) {
            // try-with-resources closes the stream even on parse errors. Errors are logged, and
            // groups stored before the failure remain.
            try (FileInputStream in = new FileInputStream(mSourcePath)) {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                XmlPullParser parser = factory.newPullParser();
                // UTF-8 is passed as the input encoding.
                parser.setInput(in, StandardCharsets.UTF_8.name());

                int eventType = parser.getEventType();

                while (true) {
                    switch (eventType) {
                        case XmlPullParser.START_DOCUMENT:
                            dumpi("start parse document!.");
                            break;
                        case XmlPullParser.END_TAG:
                            switch (parser.getName()) {
                                case TAG_GROUP:
                                    dumpi("read group end.");
                                    dumpi("---group: " + parser.getName() + ", name : "
                                            + parser.getAttributeValue(null, ATTR_GROUP_NAME));
                                    break;
                                case TAG_ROOT_ASSETS:
                                    dumpi("read xml_assets end.");
                                    break;
                                default:
                                    dumpi("Error: End TAG!!.");
                                    break;
                            }
                            break;
                        case XmlPullParser.START_TAG:
                            String tagName = parser.getName();
                            switch (tagName) {
                                case TAG_ROOT_ASSETS:
                                    dumpi("read xml_assets start.");
                                    dumpi("--rootName: " + tagName);
                                    break;
                                case TAG_GROUP:
                                    if (parser.getAttributeValue(null, ATTR_GROUP_MODE) != null) {
                                        if (parser.getAttributeValue(null, ATTR_GROUP_MODE).equals(mode)) {
                                            // The same parser comes back, now on the group's end
                                            // tag, so the next() below steps past the group.
                                            parser = findGroupGetAsset(parser, asset);
                                        }
                                    } else {
                                        dumpi("This Mode is not need parser, jump!.");
                                    }
                                    break;
                                default:
                                    dumpi("This TAG is not specified for the time being");
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                    // The loop ends when next() reports END_DOCUMENT.
                    eventType = parser.next();
                    if (eventType == XmlPullParser.END_DOCUMENT) {
                        break;
                    }
                }
            } catch (XmlPullParserException e) {
                Log.w(TAG, "XML parser exception reading xml assets", e);
            } catch (IOException e) {
                Log.w(TAG, "I/O exception reading xml assets", e);
            }
        } else {
            dumpi("ERROR:  <" + file + ">. is not exists!");
        }

    }

    /**
     * Name pass: the same walk as the mode pass, but it chooses groups whose name attribute equals
     * an entry of grepName.
     */
    private void loadListAttrFromGrep(List<String> grepName, String asset) {

        File file = new File(mSourcePath);
        for (int i = 0; i < grepName.size(); i++) {
            dumpi("index: " + i + ", name : " + grepName.get(i));
        }
        dumpi("asset: " + asset);

        // Mirrors the mode pass guard: returns when the map has entries and no mode was given.
        if (!final_result.isEmpty() && mMode == null) {
            dumpi("already exec loadPrivilegeXmlFromGrep!.");
            return;
        }

        if (file.exists()) {
            try (FileInputStream in = new FileInputStream(mSourcePath)) {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                XmlPullParser parser = factory.newPullParser();
                parser.setInput(in, StandardCharsets.UTF_8.name());

                int eventType = parser.getEventType();

                while (true) {
                    switch (eventType) {
                        case XmlPullParser.START_DOCUMENT:
                            dumpi("start parse document!.");
                            break;
                        case XmlPullParser.END_TAG:
                            switch (parser.getName()) {
                                case TAG_GROUP:
                                    dumpi("read group end.");
                                    dumpi("---groupName: " + parser.getName() + ", name : " + parser.getAttributeValue(null, ATTR_GROUP_NAME));
                                    break;
                                case TAG_ROOT_ASSETS:
                                    dumpi("read xml_assets end.");
                                    break;
                                default:
                                    dumpi("Error: End TAG!!.");
                                    break;
                            }
                            break;
                        case XmlPullParser.START_TAG:
                            String tagName = parser.getName();
                            switch (tagName) {
                                case TAG_ROOT_ASSETS:
                                    dumpi("read xml_assets start.");
                                    dumpi("--rootName: " + tagName);
                                    break;
                                case TAG_GROUP:
                                    // A group without a name attribute gives null, which matches
                                    // only if grepName holds null.
                                    if (grepName.indexOf(parser.getAttributeValue(null, ATTR_GROUP_NAME)) != -1) {
                                        parser = findGroupGetAsset(parser, asset);
                                    } else {
                                        dumpi("This grepName is not need parser, jump!.");
                                    }
                                    break;
                                default:
                                    dumpi("This TAG is not specified for the time being");
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                    eventType = parser.next();
                    if (eventType == XmlPullParser.END_DOCUMENT) {
                        break;
                    }
                }
            } catch (XmlPullParserException e) {
                Log.w(TAG, "XML parser exception reading xml assets", e);
            } catch (IOException e) {
                Log.w(TAG, "I/O exception reading xml assets", e);
            }
        } else {
            dumpi("ERROR:  <" + file + ">. is not exists!");
        }
    }

    /**
     * Logs only when DEBUG is true. DEBUG is a false constant here, so these messages are not
     * written.
     */
    private static void dumpi(String msg) {
        if (DEBUG) Log.i(TAG, msg);
    }

    /**
     * Always logs, at info level.
     */
    private static void dumpe(String msg) {
        Log.i(TAG, msg);
    }
}
