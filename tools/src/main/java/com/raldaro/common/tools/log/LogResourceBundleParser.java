package com.raldaro.common.tools.log;

import com.raldaro.common.util.regexp.Regexp;
import com.raldaro.common.util.regexp.RegexpUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Turns LogResources properties files into log messages identified by package plus key.
 */
public class LogResourceBundleParser {
    private static final String LOG_RESOURCES_PROP_FILE_EXT=".properties";
    private static final String LOG_RESOURCES_PROP_FILE_BASE_NAME="LogResources";
    private static final String LOG_RESOURCES_PROP_LEVEL_SUFFIX=".level";
    
    /**
     * Recognized resource name mask:
     *   .../LogResources_(.*).properties
     * (\\|/)   - capture group 1 - a filesystem or a URL path separator
     * _?(.*)   - capture group 2 - the locale (optional, empty for the default locale)
     * .properties
     *          - properties file extension
     */
    private static final Regexp sBundleNameRegexp;
    
    /**
     * The pattern spans the whole name, so substituting group 2 leaves only the locale. For
     * example, "com/x/LogResources_de.properties" yields "de", and "com/x/LogResources.properties"
     * yields "".
     */
    private static final String sBundleNameLocaleReplace="\\2";
    
    static {
        // A separator with at least one character before it is required, so a bare
        // "LogResources.properties" with no directory is not recognized.
        sBundleNameRegexp=new Regexp(
            ".+(\\\\|/)"+LOG_RESOURCES_PROP_FILE_BASE_NAME+
            "_?(.*)"+RegexpUtil.escapeRegexpCharacters(LOG_RESOURCES_PROP_FILE_EXT)+"$");
    }
    
    public static final class LogMessage {
        private final String mKey;
        private final String mLevel;
        private final String mRawMessage;
        private final String mLocale;

        public LogMessage(String key,String level,String rawMessage,String locale) {
            mKey=key;
            mLevel=level;
            mRawMessage=rawMessage;
            mLocale=locale;
        }
        
        public String getKey() {
            return mKey;
        }
        
        public String getLevel() {
            return mLevel;
        }
        
        public String getRawMessage() {
            return mRawMessage;
        }
        
        public String getLocaleSpec() {
            return mLocale;
        }
        
    }
    
    /**
     * Returns true if the specified resource name is a resource bundle containing log definitions.
     * 
     * @param resourceName Name of the resource to be tested. It is assumed that the name is a file
     *          path but the file may not exist (or be of the proper type). It is only used to
     *          determine if the resource name is a valid LogResources file.
     */
    public static boolean isLogResourceBundle(String resourceName) {
        return sBundleNameRegexp.match(resourceName)!=null;
    }
    
    /**
     * Parses the supplied resource bundle and returns the log message list.
     * 
     * @param resourceName Name of the resource to be tested. It is assumed that the name is a file
     *          path but the file may not exist (or be of the proper type). It is only used to
     *          determine if the resource name is a valid LogResources file.
     * @param resource Input stream containing the resource description.
     * @return Collection of log messages defined in this bundle.
     */
    public static Collection<LogMessage> parse(String resourceName,InputStream resource) throws IOException {
        // Names not recognized by isLogResourceBundle are rejected with an
        // IllegalArgumentException before the stream is read.
        if (!isLogResourceBundle(resourceName)) {
            throw new IllegalArgumentException("Not a LogResource entry: "+resourceName);
        }
        String localeName=sBundleNameRegexp.sub(resourceName,sBundleNameLocaleReplace);
        Properties p=new Properties();
        p.load(resource);
        // Both separator styles become dots, and the name is cut at the last "LogResources",
        // keeping the trailing dot. For example, "com/x/LogResources_de.properties" gives
        // "com.x.", so key "started" becomes id "com.x.started".
        String packageName=resourceName.replace("\\",".").replace("/",".");
        packageName=packageName.substring(0,packageName.lastIndexOf(LOG_RESOURCES_PROP_FILE_BASE_NAME));
        // The initial capacity assumes each message has a companion ".level" entry.
        Collection<LogMessage> res=new ArrayList<LogResourceBundleParser.LogMessage>(p.size()/2);
        Enumeration names=p.propertyNames();
        while (names.hasMoreElements()) {
            String key=(String)names.nextElement();
            // ".level" entries are not messages themselves. They are read as the level of their
            // base key, which is null when no such entry exists.
            if (key.endsWith(LOG_RESOURCES_PROP_LEVEL_SUFFIX)) {
                continue;
            }
            String msg=p.getProperty(key);
            String level=p.getProperty(key+LOG_RESOURCES_PROP_LEVEL_SUFFIX);
            String msgId=packageName+key;
            res.add(new LogMessage(msgId,level,msg,localeName));
        }
        // Order follows the Properties enumeration, not the file order, and callers cannot modify
        // the result.
        return Collections.unmodifiableCollection(res);
    }
}
