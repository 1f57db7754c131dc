/*
 * Measures logging throughput. It configures the singleton LogManager with a "test-harness" file
 * prefix and the "log" config from the install's config directory, then logs as fast as it can for
 * one minute through a test category. Most iterations log a short debug line, and some log an info
 * line or a large multi-line debug message. At the end it closes every target except CONSOLE and
 * reports the elapsed time and nanoseconds per message. configure runs first, so the file targets
 * are opened before the loop starts logging.
 */
package com.raldaro.common.log;

import com.raldaro.common.config.ConfigManager;
import com.raldaro.common.config.FileLookupMethod;
import com.raldaro.common.test.LogTestCaseCategory;
import com.raldaro.common.util.QuestHome;

import java.util.Collection;
import java.util.Iterator;

public class LoggingTestHarness {

	/**
	 * The loop checks this once per iteration, so a run can overshoot by one iteration's time.
	 */
	private static final long RUN_DURATION_MS = 60 * 1000; // 1 minute
    private static final long INFO_PERIOD_MS = 2 * 1000;   // 2 seconds
	
	public static void main(String [] args) throws Exception {
		ConfigManager configManager = new ConfigManager();
		configManager.addLookupMethod(new FileLookupMethod(QuestHome.getInstallFile("config")));
		LogManager.getInstance().configure("test-harness", configManager.getConfig("log"));
		LogTestCaseCategory cat = LogTestCaseCategory.getTestInstance(FormattedFileLogTarget.class);
		cat.info("Starting test");
		long start = System.currentTimeMillis();
        long lastInfo = start;
		// i counts the messages logged so far, and the loop ends only through the return inside
		// it.
		for (int i = 0; ; ++i) {
			long now = System.currentTimeMillis();
            if (now >= start + RUN_DURATION_MS) {
                cat.info("Test complete; count: " + i);
                Collection targets = LogManager.getInstance().getLogTargets();
                for (Iterator it = targets.iterator(); it.hasNext();) {
                    LogTarget target = (LogTarget)it.next();
                    if ("CONSOLE".equals(target.getName())) {
                        continue;
                    }
                    // CONSOLE stays open so the final summary line below is still shown.
                    target.close();
                }
                long elapsed = System.currentTimeMillis() - start;
                // Multiplying before dividing keeps long precision. For example, elapsed = 60,500
                // ms and i = 1,210,000 gives 60,500,000,000 / 1,210,000 = 50,000 ns. Elapsed
                // includes the time spent closing targets.
                long nanosPerMessage = elapsed * 1000000L / i;
                cat.info("Targets closed; elapsed: " + elapsed + ", " +
                        "nanos per message: " + nanosPerMessage);
                return;
            }
            // periodically log a large multi-line message
            if ((i % 5000) == 0) {
                cat.debug("/*\n" + 
                " * Copyright 2013 Examplesoft Ltd.\n" + 
                " * ALL RIGHTS RESERVED.\n" + 
                " * \n" + 
                " * This software is the confidential and proprietary information of\n" + 
                " * Examplesoft Ltd. (\"Confidential Information\").  You shall not\n" + 
                " * disclose such Confidential Information and shall use it only in\n" + 
                " * accordance with the terms of the license agreement you entered\n" + 
                " * into with Examplesoft Ltd.\n" + 
                " * \n" + 
                " * EXAMPLESOFT LTD. MAKES NO REPRESENTATIONS OR WARRANTIES ABOUT\n" + 
                " * THE SUITABILITY OF THE SOFTWARE, EITHER EXPRESS OR IMPLIED,\n" + 
                " * INCLUDING BUT NOT LIMITED TO THE IMPLIED WARRANTIES OF\n" + 
                " * MERCHANTABILITY, FITNESS FOR A PARTICULAR PURPOSE, OR\n" + 
                " * NON-INFRINGEMENT. EXAMPLESOFT SHALL NOT BE LIABLE FOR ANY\n" + 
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
                "import java.util.Iterator;\n");
            } else {
                String message = "Message " + i;
                // lastInfo starts at start, so info lines appear at most once per 2 seconds and
                // the first one only after 2 seconds.
                if (now >= lastInfo + INFO_PERIOD_MS) {
                    cat.info(message);
                    lastInfo = now;
                } else {
                    cat.debug(message);
                }
            }
        }
	}
}
