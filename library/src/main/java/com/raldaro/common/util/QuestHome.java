package com.raldaro.common.util;

import java.io.File;

/**
 * Locates the installation directory and the state directory (where files written at run time
 * go). The install directory is the system property <code>quest.home</code>, else the current
 * directory. The state directory is the system property <code>quest.state.dir</code>, else the
 * install directory; it is read once, on first use.
 */
public final class QuestHome
{
    private static final String INSTALL_DIR_PROPERTY = "quest.home";
    private static final String STATE_DIR_PROPERTY = "quest.state.dir";

    private static final File sInstallDir = new File(System.getProperty(INSTALL_DIR_PROPERTY,
            System.getProperty("user.dir"))).getAbsoluteFile();

    private static File sStateDir;

    private QuestHome()
    {
    }

    public static File getInstallDir()
    {
        return sInstallDir;
    }

    public static synchronized File getStateDir()
    {
        if (sStateDir == null)
        {
            String stateDir = System.getProperty(STATE_DIR_PROPERTY);
            sStateDir = stateDir == null ? sInstallDir : new File(stateDir).getAbsoluteFile();
        }
        return sStateDir;
    }

    /**
     * @return the file of the given relative path below the install directory
     */
    public static File getInstallFile(String path)
    {
        return new File(sInstallDir, path);
    }

    /**
     * @return the file of the given relative path below the state directory
     */
    public static File getStateFile(String path)
    {
        return new File(getStateDir(), path);
    }

    /**
     * @return the path itself if it is absolute, else the path below the state directory
     */
    public static File getAbsoluteOrRelativeStateFile(String path)
    {
        File file = new File(path);
        return file.isAbsolute() ? file : getStateFile(path);
    }
}
