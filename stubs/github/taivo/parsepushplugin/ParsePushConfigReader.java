package github.taivo.parsepushplugin;

import android.content.Context;
import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Parse push Cordova plug-in's config reader, which no registry serves. It reads the preferences
 * ParseAppId, ParseServerUrl and ParseClientKey from the app's res/xml/config.xml (Cordova's config). The app id,
 * the server URL and each of the given required keys must be there.
 */
public class ParsePushConfigReader {
    private final Map<String, String> preferences = new HashMap<>();

    public ParsePushConfigReader(Context context, Object unused, String[] requiredKeys) throws ParsePushConfigException {
        int id = context.getResources().getIdentifier("config", "xml", context.getPackageName());
        try (XmlResourceParser xml = context.getResources().getXml(id)) {
            for (int event = xml.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
                if (event == XmlPullParser.START_TAG && xml.getName().equals("preference")) {
                    preferences.put(xml.getAttributeValue(null, "name"), xml.getAttributeValue(null, "value"));
                }
            }
        } catch (Exception e) {
            throw new ParsePushConfigException("config.xml unreadable: " + e);
        }
        require("ParseAppId");
        require("ParseServerUrl");
        for (String key : requiredKeys) {
            require(key);
        }
    }

    private void require(String key) throws ParsePushConfigException {
        if (preferences.get(key) == null) {
            throw new ParsePushConfigException("config.xml lacks the preference " + key);
        }
    }

    public String getAppId() {
        return preferences.get("ParseAppId");
    }

    public String getServerUrl() {
        return preferences.get("ParseServerUrl");
    }

    public String getClientKey() {
        return preferences.get("ParseClientKey");
    }
}
