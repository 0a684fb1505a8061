package github.taivo.parsepushplugin;

/**
 * Stand-in for the Parse push Cordova plug-in's exception, which no registry serves: a required preference is
 * missing from res/xml/config.xml.
 */
public class ParsePushConfigException extends Exception {
    public ParsePushConfigException(String message) {
        super(message);
    }
}
