/*
 * Chooses which WizardUI to build. A silent UI is used when forced; otherwise a text-only headless
 * UI is used when forced or when the JVM reports no display; otherwise a graphical UI carrying the
 * icon URL is built. If building the graphical UI throws anything, the factory falls back to the
 * headless UI.
 */
package com.raldaro.common.wizard;

import com.raldaro.common.log.LogCategory;

import java.awt.GraphicsEnvironment;
import java.net.URL;
import java.util.ResourceBundle;

public class WizardFactory
  {
    private static final LogCategory CAT = LogCategory.getInstance(WizardFactory.class);

    public static <T> WizardUI<T> getUI(ResourceBundle resources, URL iconURL, boolean forceSilent, boolean forceHeadless)
      {
        WizardUI<T> result;
        // forceSilent is checked first, so it wins even when forceHeadless is also true.
        if (forceSilent)
          {
            result = new SilentWizardUI<T>(resources);
          }
        else
          {
            if (forceHeadless || GraphicsEnvironment.isHeadless())
              {
                result = new HeadlessWizardUI<T>(resources);
              }
            else
              {
                try
                {
                  result = new GraphicalWizardUI<T>(resources, iconURL);
                } catch (Throwable t)
                {
                  // ThreadDeath is rethrown so that a thread being stopped still terminates
                  // instead of quietly getting a headless UI.
                  if (t instanceof ThreadDeath)
                  {
                    throw (ThreadDeath) t;
                  }
                  // Java's GraphicsEnvironment.isHeadless() only tests for whether DISPLAY
                  // is set.  If its set but windows still can't be created it will
                  // thrown some kind of error.
                  CAT.ignoreException("Java's GraphicsEnvironment.isHeadless() only tests for whether DISPLAY is set.  If its set but windows still can't be created it will thrown some kind of error.  A headless UI will be used instead.", t);
                  result = new HeadlessWizardUI<T>(resources);
                }
              }
          }

        return result;
      }

  }
