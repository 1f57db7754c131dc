/*
 * Runs a one-minute load test of the logging system and reports the time spent per message. It
 * first sets up the log targets from the "log" configuration, then fetches a test category bound
 * to FormattedFileLogTarget. The loop logs one message per pass until the run time is up. Every
 * 5000th pass logs a large multi-line debug message. Other passes log a short numbered message, at
 * info level once per info period and at debug level otherwise. At the end every target except the
 * one named "CONSOLE" is closed, and the timing line is logged after that.
 */
package com.raldaro.common.log;

import com.raldaro.common.config.ConfigManager;
import com.raldaro.common.config.FileLookupMethod;
import com.raldaro.common.test.LogTestCaseCategory;
import com.raldaro.common.util.QuestHome;

import java.util.Collection;
import java.util.Iterator;

/**
 * 
 * A simple harness for testing the performance or basic functioning of 
 * the logging system.
 *
 */
public class LoggingTestHarness {

    /**
     * Wall-clock length of the load loop: 60 * 1000 = 60000 ms.
     */
    private static final long RUN_DURATION_MS = 60 * 1000;
    /**
     * Minimum gap between info-level messages, so a 60000 ms run writes about 30 short info lines
     * and everything else at debug.
     */
    private static final long INFO_PERIOD_MS = 2 * 1000;

    public static void main(String[] args) throws Exception {

        ConfigManager manager = new ConfigManager();
        manager.addLookupMethod(new FileLookupMethod(QuestHome.getInstallFile("config")));
        // Logging is configured under the name "test-harness" before the category is fetched or
        // any message is sent, so messages reach the targets that the "log" section sets up.
        LogManager.getInstance().configure("test-harness", manager.getConfig("log"));

        LogCategory cat = LogTestCaseCategory.getTestInstance(com.raldaro.common.log.FormattedFileLogTarget.class);

        cat.info("Starting test");

        long start = System.currentTimeMillis();
        long lastInfo = start;
        int count = 0;

        while (true) {
            long now = System.currentTimeMillis();
            // The clock is read once per pass, and that one value drives both this stop test and
            // the info-period check below.
            if (now >= start + RUN_DURATION_MS) break;

            // Make every 5000th message a debug message with a giant Java
            // class file in it
            if (0 == count % 5000) {
                // Since count starts at 0, the very first pass takes this branch, as do passes
                // 5000, 10000 and so on. These passes never log at info and never move lastInfo.
                cat.debug(
                    "/*\n" +
                    " * Copyright 2013 Example Corp.\n" +
                    " * ALL RIGHTS RESERVED.\n" +
                    " * \n" +
                    " * This software is the confidential and proprietary information of\n" +
                    " * Example Corp. (\"Confidential Information\").  You shall not\n" +
                    " * disclose such Confidential Information and shall use it only in\n" +
                    " * accordance with the terms of the license agreement you entered\n" +
                    " * into with Example Corp.\n" +
                    " * \n" +
                    " * EXAMPLE CORP. MAKES NO REPRESENTATIONS OR WARRANTIES ABOUT\n" +
                    " * THE SUITABILITY OF THE SOFTWARE, EITHER EXPRESS OR IMPLIED,\n" +
                    " * INCLUDING BUT NOT LIMITED TO THE IMPLIED WARRANTIES OF\n" +
                    " * MERCHANTABILITY, FITNESS FOR A PARTICULAR PURPOSE, OR\n" +
                    " * NON-INFRINGEMENT. EXAMPLE CORP. SHALL NOT BE LIABLE FOR ANY\n" +
                    " * DAMAGES SUFFERED BY LICENSEE AS A RESULT OF USING, MODIFYING\n" +
                    " * OR DISTRIBUTING THIS SOFTWARE OR ITS DERIVATIVES.\n" +
                    " */\n" +
                    "\n" +
                    "\n" +
                    "package com.raldaro.common.log;\n" +
                    "\n" +
                    "import com.raldaro.common.config.ConfigManager;\n" +
                    "import com.raldaro.common.config.FileLookupMethod;\n" +
                    "import com.raldaro.common.test.LogTestCaseCategory;\n" +
                    "import com.raldaro.common.util.QuestHome;\n" +
                    "\n" +
                    "import java.util.Collection;\n" +
                    "import java.util.Iterator;\n"
                );
            } else {
                // Once per info period, log the message as info
                String message = "Message " + count;
                // Example: with lastInfo at 10000 and now at 12000, 12000 >= 12000, so the message
                // goes out as info and lastInfo becomes 12000. At now = 11999 it would go out as
                // debug.
                if (now >= lastInfo + INFO_PERIOD_MS) {
                    cat.info(message);
                    lastInfo = now;
                } else {
                    cat.debug(message);
                }
            }
            // Every pass is counted, large messages included, and this total is the divisor of the
            // final timing.
            count++;
        }

        cat.info("Test complete; count: " + count);

        // The collection is raw, so each element is cast to LogTarget below.
        Collection targets = LogManager.getInstance().getLogTargets();
        for (Iterator i = targets.iterator(); i.hasNext();) {
            LogTarget target = (LogTarget) i.next();
            // The target named "CONSOLE" stays open, so the closing messages can still be written
            // to it.
            if ("CONSOLE".equals(target.getName())) continue;
            target.close();
        }

        long elapsed = System.currentTimeMillis() - start;
        // Milliseconds times 1,000,000 gives nanoseconds, which are then divided by the message
        // count. For example, 60000 ms over 1,200,000 messages gives 50000 ns. The elapsed time
        // also includes the time spent closing the targets.
        long nanosPerMessage = (elapsed * 1000000) / count;
        cat.info("Targets closed; elapsed: " + elapsed + ", "
                 + "nanos per message: " + nanosPerMessage);
    }

}
