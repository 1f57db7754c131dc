package com.raldaro.common.log;

import com.raldaro.common.config.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Rewrites message text with the configured <code>RegExLogFilter</code> map: each key is a regular
 * expression, its value the replacement (<code>$n</code> refers to group n). The patterns are
 * applied in the map's order, each to the result of the one before, for instance to mask
 * passwords.
 */
public class LogRegExpFilter implements LogFilter {

    private final List mPatterns = new ArrayList();
    private final List mReplacements = new ArrayList();

    public LogRegExpFilter(LogConfig config) {
        this(config.getRegExLogFilter());
    }

    public LogRegExpFilter(Config config) {
        this(config.containsName(LogConfig.REG_EX_LOG_FILTER) ? config.getMapValue(LogConfig.REG_EX_LOG_FILTER)
                : Collections.EMPTY_MAP);
    }

    private LogRegExpFilter(Map regExps) {
        for (Iterator it = regExps.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            mPatterns.add(Pattern.compile((String) entry.getKey()));
            mReplacements.add(entry.getValue());
        }
    }

    public int getNumPatterns() {
        return mPatterns.size();
    }

    /**
     * @return a copy of the message with the replaced text, or null when no pattern matches
     */
    public LogMessage filterMessage(LogMessage in) {
        String text = in.getMessage();
        if (text == null) {
            return null;
        }
        boolean matched = false;
        for (int i = 0; i < mPatterns.size(); i++) {
            Matcher m = ((Pattern) mPatterns.get(i)).matcher(text);
            if (m.find()) {
                text = m.replaceAll((String) mReplacements.get(i));
                matched = true;
            }
        }
        if (!matched) {
            return null;
        }
        return new RawLogMessage(in.getTimestamp(), in.getCategory(), in.getThreadName(), in.getLevel(), text,
                in.getThrowable(), in.getSource());
    }

}
