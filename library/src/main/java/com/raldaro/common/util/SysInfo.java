/*
 * Gathers read-only facts about the running platform and JVM and formats them into summary
 * strings. Most queries read system properties through SystemProperties on every call. The Java
 * version is probed once in the static initializer, and the data model and host name are computed
 * on first use and kept in static fields. When a launcher supplies details through ProcessInfo,
 * the uname text, the environment and process details come from there; otherwise the code runs the
 * uname or env command itself. Linux distribution text is read from /etc release files, and the
 * summary builders combine these pieces according to the OS family.
 */
package com.raldaro.common.util;

import com.raldaro.common.launcher.ProcessInfo;
import com.raldaro.common.log.LogCategory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Read-only system information of various kinds.
 */
public class SysInfo {
    private final static LogCategory CAT = LogCategory.getInstance(SysInfo.class);

    public static final int OS_FAMILY_UNKNOWN = 0;

    public static final int OS_FAMILY_WINDOWS = 1;

    public static final int OS_FAMILY_SUNOS = 2;

    public static final int OS_FAMILY_AIX = 3;

    public static final int OS_FAMILY_MAC_OSX = 5;

    public static final int OS_FAMILY_HPUX = 6;

    public static final int OS_FAMILY_LINUX = 7;

    public static final String OS_VERSION_WINDOWS_2000 = "5.0";

    public static final String OS_VERSION_WINDOWS_NT4 = "4.0";

    public static final String OS_VERSION_SOLARIS_7 = "5.7";

    public static final String OS_VERSION_SOLARIS_8 = "5.8";

    private static int javaVersionNumber = 0;
    static {
        // Starts at 10 and adds one for each marker class found, in order, stopping at the first
        // missing class; the catch logs the expected ClassNotFoundException and keeps the count
        // reached. Example: a runtime that has every class up to ServiceLoader but not Objects
        // ends at 16, matching JAVA_1_6, while one that has all seven ends at 17, matching JAVA_7.
        // JAVA_1_0 is a compile-time constant, so reading it here before its declaration is fine.
        try {
            // To find out what Java version we are, we look for classes
            // that were introduced in the several java versions.
            javaVersionNumber = SysInfo.JAVA_1_0;
            Class.forName("java.lang.Void");
            javaVersionNumber++;
            Class.forName("java.lang.ThreadLocal");
            javaVersionNumber++;
            Class.forName("java.lang.StrictMath");
            javaVersionNumber++;
            Class.forName("java.lang.CharSequence");
            javaVersionNumber++;
            Class.forName("java.lang.Appendable");
            javaVersionNumber++;
            Class.forName("java.util.ServiceLoader");
            javaVersionNumber++;
            Class.forName("java.util.Objects");
            javaVersionNumber++;
        } catch (ClassNotFoundException cnfe) {
            CAT.ignoreException("This exception is expected as we determine the Java version", cnfe);
        }
    }

    /**
     * Returns the code the static initializer computed; compare it with the JAVA_ constants, as
     * getCPUCount does with JAVA_1_4.
     */
    public static int getJavaVersionNumber() {
        return javaVersionNumber;
    }

    public static final int JAVA_1_0 = 10;

    public static final int JAVA_1_1 = 11;

    public static final int JAVA_1_2 = 12;

    public static final int JAVA_1_3 = 13;

    public static final int JAVA_1_4 = 14;

    public static final int JAVA_1_5 = 15;

    public static final int JAVA_1_6 = 16;

    public static final int JAVA_7 = 17;

    public static final int JVM_VENDOR_UNKNOWN = 0;

    public static final int JVM_VENDOR_SUN = 1;

    public static final int JVM_VENDOR_IBM = 2;

    public static final int JVM_VENDOR_BEA = 3;

    public static final int JVM_VENDOR_HP = 4;
    
    public static final int JVM_VENDOR_ORACLE = 5;

    /**
     * Classifies the java.vm.vendor property by testing fixed vendor substrings in a set order,
     * returning the first matching JVM_VENDOR_ constant, or JVM_VENDOR_UNKNOWN when none appears.
     */
    public static int getVMVendor() {
          String vendor = SystemProperties.get("java.vm.vendor");
          if (vendor.indexOf("Sun Microsystems") != -1) {
            return JVM_VENDOR_SUN;
          } else if (vendor.indexOf("IBM Corporation") != -1) {
              return JVM_VENDOR_IBM;
          } else if (vendor.indexOf("BEA Systems") != -1) {
            return JVM_VENDOR_BEA;
          } else if (vendor.indexOf("Hewlett-Packard") != -1) {
            return JVM_VENDOR_HP;
          } else if (vendor.indexOf("Oracle Corporation") != -1) {
            return JVM_VENDOR_ORACLE;
          } else {
            return JVM_VENDOR_UNKNOWN;
          }
    }

    public static final int JVM_DATAMODEL_32_BITS = 32;

    public static final int JVM_DATAMODEL_32_BITS_DEFAULT = 1;

    public static final int JVM_DATAMODEL_64_BITS = 64;

    /**
     * Cached result of getJVMDataModel: 0 means not yet determined, and afterwards it holds 32, 64
     * or JVM_DATAMODEL_32_BITS_DEFAULT.
     */
    private static int mJVMDataModule = 0;

    /**
     * Get the operating system family integer for the
     * given operating system name.
     * @param osName
     * @return one of the OS_FAMILY_... constants.
     */
    public static int getOSFamily(String osName) {
        // Matching is done on the canonical name that PlatformName derives from the raw name, not
        // on os.name itself; any canonical name other than the six handled here gives
        // OS_FAMILY_UNKNOWN.
        String canonicalName = PlatformName.getOSName(osName);
        if (canonicalName.equals("windows")) {
            return OS_FAMILY_WINDOWS;
        } else if (canonicalName.equals("solaris")) {
            return OS_FAMILY_SUNOS;
        } else if (canonicalName.equals("aix")) {
            return OS_FAMILY_AIX;
        } else if (canonicalName.equals("hpux")) {
            return OS_FAMILY_HPUX;
        } else if (canonicalName.equals("linux")) {
            return OS_FAMILY_LINUX;
        } else if (canonicalName.equals("macosx")) {
            return OS_FAMILY_MAC_OSX;
        }
        return OS_FAMILY_UNKNOWN;
    }

    public static int getOSFamily() {
        // Reads os.name on every call, so each is-check below re-evaluates the family rather than
        // using a cached value.
        return getOSFamily(SystemProperties.get("os.name"));
    }

    public static boolean isWindows() {
        return (getOSFamily() == OS_FAMILY_WINDOWS);
    }

    public static boolean isUnix() {
        // True for exactly the five non-Windows families that getOSFamily recognises, so an
        // unknown OS counts as neither Unix nor Windows; each of the five checks calls getOSFamily
        // again.
        return isAIX() || isSolaris() || isHPUX() || isLinux() || isMacOSX();
    }

    public static boolean isSunOS() {
        return (getOSFamily() == OS_FAMILY_SUNOS);
    }

    public static boolean isSolaris() {
        // Same test as isSunOS; both report the SUNOS family.
        return (getOSFamily() == OS_FAMILY_SUNOS);
    }

    public static boolean isAIX() {
        return (getOSFamily() == OS_FAMILY_AIX);
    }

    public static boolean isHPUX() {
        return (getOSFamily() == OS_FAMILY_HPUX);
    }

    public static boolean isLinux() {
        return (getOSFamily() == OS_FAMILY_LINUX);
    }

    public static boolean isMacOSX() {
        return (getOSFamily() == OS_FAMILY_MAC_OSX);
    }

    public static String getOSVersion() {
        return SystemProperties.get("os.version");
    }

    public static String getOSName() {
        return PlatformName.getOSName();
    }

    public static String getOSArch() {
        return PlatformName.getArchName();
    }

    public static String getOSPatchLevel() {
        // Returns null when the JVM does not define this property, since it is a plain Properties
        // lookup.
        return SystemProperties.get("sun.os.patch.level");
    }

    public static String getJVMVendor() {
        return SystemProperties.get("java.vm.vendor");
    }

    public static String getJavaVersion() {
        return SystemProperties.get("java.version");
    }

    public static String getJVMName() {
        return SystemProperties.get("java.vm.name");
    }

    public static boolean isJRockit() {
        return getJVMName().indexOf("JRockit") != -1;
    }

    public static boolean isHotSpot() {
        return getJVMName().indexOf("HotSpot") != -1;
    }

    public static boolean isHotSpotServer() {
        // Requires the longer, trademark-marked form of the name, so a VM accepted by isHotSpot
        // can still fail both this check and isHotSpotClient.
        return getJVMName().indexOf("HotSpot(TM) Server") != -1;
    }

    public static boolean isHotSpotClient() {
        return getJVMName().indexOf("HotSpot(TM) Client") != -1;
    }

    public static boolean isJ9() {
        return getJVMName().indexOf("J9 VM") != -1;
    }

    public static String getVendorJVMVersion() {
        return SystemProperties.get("java.vm.version");
    }

    public static boolean isWindows2000() {
        // Compares os.version for exact string equality with the version constant, so only the
        // exact value matches.
        return isWindows() && getOSVersion().equals(OS_VERSION_WINDOWS_2000);
    }

    public static boolean isWindowsNT4() {
        return isWindows() && getOSVersion().equals(OS_VERSION_WINDOWS_NT4);
    }

    /**
     * Produces a single line of the form "<os> <arch> <os.version>, Java <java.version> (64
     * bit)."; any data model other than 64, including the unknown default, is reported as 32 bit.
     */
    public static String getCanonicalSysInfo() {
        StringBuffer info = new StringBuffer();
        info.append(PlatformName.getOSName()).append(" ").append(PlatformName.getArchName()).append(" ").append(
                getOSVersion());
        info.append(", Java ");
        info.append(getJavaVersion());

        if (SysInfo.is64Bit()) {
            info.append(" (64 bit).");
        } else {
            info.append(" (32 bit).");
        }

        return info.toString();
    }

    public static long getTotalPhysicalMemory() {
        // Returns 0 when the native method is not linked and an UnsatisfiedLinkError is thrown, so
        // callers must treat 0 as unavailable.
        try {
            return internalGetTotalPhysicalMemory();
        } catch (UnsatisfiedLinkError ule) {
            CAT.logOnce("nativeMethodsNotRegistered", ule);
            return 0;
        }
    }

    private static native long internalGetTotalPhysicalMemory();

    /**
     * Extends getCanonicalSysInfo with newline-separated lines in a fixed order: JVM identity, a
     * fixed library version line and the host name. Then come the uname output on non-Windows
     * systems, the distribution text on Linux when it is non-empty, and launcher-supplied process
     * details and VM options only when running under the launcher.
     */
    public static String getVerboseSysInfo() {
        StringBuffer info = new StringBuffer();
        info.append(getCanonicalSysInfo());
        info.append("\nJVM: ").append(getJVMVendor()).append(" ").append(getJVMName()).append(" ").append(
                getVendorJVMVersion());
        info.append("\nCommon library version: 5.6.10-201308061701-307420-62");
        info.append("\nHost name: ").append(getHostName());

        if (!isWindows()) {
            info.append("\n");
            appendUname(info);
        }

        if (isLinux()) {
            String distro = getOSDistribution();
            if (distro.length() > 0) {
                info.append("\nLinux release: ").append(distro);
            }
        }

        if (ProcessInfo.isRunningInLauncher()) {
            info.append("\nHost architecture: " + ProcessInfo.getOsArch());
            info.append("\nSystem ID: " + ProcessInfo.getSystemID());
            info.append("\nProcess ID: " + ProcessInfo.getPid());
            info.append("\nRunning as daemon: " + ProcessInfo.isRunninAsDaemon());
            info.append(", Running as service: " + ProcessInfo.isRunningAsService());
            String[] vmargs = ProcessInfo.getVMOptions();
            info.append("\nVM Options:");
            for (int i = 0; i < vmargs.length; i++) {
                info.append("\n    " + vmargs[i]);
            }
        }

        return info.toString();
    }

    public static String getSysInfo() {
        StringBuffer info = new StringBuffer();
        // Windows gets the raw os.name, os.arch and os.version values, the five Unix families get
        // uname-based text, and any other family yields "unknown system".
        switch (getOSFamily()) {
        case OS_FAMILY_WINDOWS:
            info.append(getWindowsSysInfo());
            break;
        case OS_FAMILY_SUNOS:
        case OS_FAMILY_AIX:
        case OS_FAMILY_MAC_OSX:
        case OS_FAMILY_HPUX:
        case OS_FAMILY_LINUX:
            info.append(getUnixSysInfo());
            break;
        default:
            info.append("unknown system");
        }        
        // The host name is added only when debug logging is on, so the same call can return
        // different text depending on the log level.
        if (CAT.isDebugEnabled()) {
            info.append(" (hostname: ");
            info.append(getHostName());
            info.append(")");
        }
        return info.toString();
    }

    private static String getWindowsSysInfo() {
        return new StringBuffer().append(SystemProperties.get("os.name")).append(" ").append(
                SystemProperties.get("os.arch")).append(" ").append(SystemProperties.get("os.version")).toString();
    }

    /**
     * Joins its pieces with ". ": the uname line, then an optional Linux release, then an optional
     * 64-bit marker, for example "<uname output>. Linux release: <distro>. 64-bit JVM".
     */
    private static String getUnixSysInfo() {
        StringBuffer data = new StringBuffer();

        appendUname(data);

        // Special for Linux, get the distribution. We do this for the debug log, but it should also
        // be interesting to look at in the UI.
        if (SysInfo.getOSFamily() == SysInfo.OS_FAMILY_LINUX) {
            String distro = getOSDistribution();
            if (distro.length() > 0) {
                data.append(". Linux release: ");
                data.append(distro);
            }
        }

        // If we are running a 64 bit JVM lets mention that
        if (is64Bit()) {
            data.append(". 64-bit JVM");
        }

        return data.toString();
    }

    /**
     * Appends one uname description to data. It uses the launcher's value if ProcessInfo has one,
     * otherwise the first output line of uname -a, or a fallback text when no binary is found or
     * it cannot be run.
     */
    private static void appendUname(StringBuffer data) {
        // Are we running in Launcher?
        if (ProcessInfo.getUname() != null) {
            data.append(ProcessInfo.getUname());
            return;
        }

        CAT.debug("Execing uname to obtain the native uname data");
        // Where is uname?
        final String[] UNAMES = { "/bin/uname", "/usr/bin/uname" };
        String uname = null;
        // Checks the two fixed locations in order and uses the first one that exists.
        for (int i = 0; i < UNAMES.length; i++) {
            if (new File(UNAMES[i]).exists()) {
                uname = UNAMES[i];
                break;
            }
        }

        if (uname == null) {
            CAT.debug("uname binary not found. How odd.");
            data.append("unknown Unix system (uname not found)");
            return;
        }

        // Some form of uname exists, lets run it
        String[] command = {uname, "-a" };
        Process unameProc = null;
        BufferedReader in = null;
        try {
            unameProc = Runtime.getRuntime().exec(command);
            in = new BufferedReader(new InputStreamReader(unameProc.getInputStream()));
            // Only the first line of the command output is used.
            data.append(in.readLine());
        } catch (IOException e) {
            CAT.debug("Unknown unix system", e);
            data.append("unknown Unix system");
            return;
        } finally {
            // The reader is closed first and the process is then waited for, so unless the wait is
            // interrupted the child has exited before the method returns; an interrupt is logged
            // and ignored.
            CommonFileUtil.close(in);
            if (unameProc != null) {
                try {
                    unameProc.waitFor();
                } catch (InterruptedException inte) {
                    CAT.ignoreException("This exception is not fatal", inte);
                }
            }
        }
    }

    /**
     * On Linux, concatenates every line without an '=' from each /etc file ending in "-release",
     * trimmed and separated by single spaces, skipping key=value lines. For example, a file
     * holding NAME=x and "Example Linux 7 (Core)" contributes only "Example Linux 7 (Core)". Files
     * follow listFiles order, unreadable files are logged and skipped, and if /etc cannot be
     * listed the result is empty. Other systems get os.name.
     */
    public static String getOSDistribution() {
        StringBuffer distro = new StringBuffer();
        if (SysInfo.getOSFamily() == SysInfo.OS_FAMILY_LINUX) {
            File etc = new File("/etc");
            File[] files = etc.listFiles(new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    return name.endsWith("-release");
                }
            });
            // have_data places the separating space before every kept line except the first,
            // across file boundaries as well as within a single file.
            boolean have_data = false;
            for (int i = 0; files != null && i < files.length; i++) {
                BufferedReader reader = null;
                try {
                    reader = new BufferedReader(new FileReader(files[i]));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        if (line.indexOf("=") == -1) {
                            if (have_data) {
                                distro.append(" ");
                            } else {
                                have_data = true;
                            }
                            distro.append(line.trim());
                        }
                    }
                } catch (IOException ioe) {
                    CAT.ignoreException("Could not read " + files[i].getAbsolutePath(), ioe);
                } finally {
                    CommonFileUtil.close(reader);
                }
            }
        } else {
            distro.append(SystemProperties.get("os.name"));
        }
        return distro.toString();
    }

    /**
     * Takes a Map containing environment variables and transforms it into a String[] that
     * can be used with Runtime.exec().
     * 
     * @param map The map to get the environment variables from
     * @return The environment in String array format for Runtime.exec().
     */
    public static String[] getEnvironmentFromMap(Map map) {
        // Each entry becomes "key=value" through StringBuffer.append(Object), in the map's
        // iteration order; the array is sized to map.size(), so every slot is filled.
        String[] result = new String[map.size()];

        Iterator it = map.entrySet().iterator();
        int i = 0;
        Map.Entry e;
        while (it.hasNext()) {
            e = (Map.Entry) it.next();
            result[i] = new StringBuffer().append(e.getKey()).append("=").append(e.getValue()).toString();
            i++;
        }

        return result;
    }

    public static Map getEnvironmentMap() {
        // Outside the launcher this spawns a process and parses its output on every call; under
        // the launcher the launcher's own map is returned.
        if (!ProcessInfo.isRunningInLauncher()) {
            CAT.debug("Execing env to obtain the native environment");
            return loadEnvironment();
        }
        return ProcessInfo.getEnvironment();
    }

    private static String localHostName = null;

    public static String getHostName() {
        // Resolved through HostUtils on first use and kept for the life of the class; later calls
        // never resolve it again.
        if (localHostName == null) {
            localHostName = HostUtils.getBestHostName();
        }
        return localHostName;
    }

    public static int getCPUCount() {
        // Below version code 14 (JAVA_1_4) the count is fixed at 1; otherwise it comes from the
        // Runtime.
        if (getJavaVersionNumber() >= JAVA_1_4) {
            return getRuntimeCPUCount();
        } else {
            return 1;
        }
    }

    /**
     * Calls availableProcessors through reflection rather than directly; any reflection failure is
     * logged and the initial value of 1 is returned.
     */
    private static int getRuntimeCPUCount() {
        int value = 1;
        Runtime runtime = Runtime.getRuntime();
        try {
            Method counter = runtime.getClass()
                .getMethod("availableProcessors", (Class[]) null);
            if (counter != null) {
                Integer count = (Integer) counter.invoke(runtime,
                        (Object[]) null);
                value = count.intValue();
            }
        } catch (NoSuchMethodException nsme) {
            CAT.log("noAvailableProcessorsMethod", nsme);
        } catch (IllegalAccessException ile) {
            CAT.log("cannotCallAvailableProcessors", ile);
        } catch (InvocationTargetException ite) {
            CAT.log("cannotCallAvailableProcessors", ite);
        }
        return value; 
    }

    public static boolean is32Bit() {
        int model = getJVMDataModel();
        // The unknown default counts as 32 bit, and getJVMDataModel only ever yields 32, 64 or
        // that default, so exactly one of is32Bit and is64Bit is true.
        return (model == JVM_DATAMODEL_32_BITS || model == JVM_DATAMODEL_32_BITS_DEFAULT);
    }

    public static boolean is64Bit() {
        return getJVMDataModel() == JVM_DATAMODEL_64_BITS;
    }

    public static int getJVMDataModel() {
        // The data model is determined once and cached; later property changes are ignored, so an
        // override must be set before the first call from anywhere.
        if (mJVMDataModule == 0) {
            //The quest.agent.jvm.datamodel is the system property to override the auto detected data model.
            final String overrideProperty = "quest.agent.jvm.datamodel";
            // Lookup order is the override property, then sun.arch.data.model, then
            // com.ibm.vm.bitmode; only the first non-null value is parsed, so an unparsable
            // override is not backed up by the other properties.
            String model = SystemProperties.get(overrideProperty);
            if(model == null) {
                model = SystemProperties.get("sun.arch.data.model");
            }
            if (model == null) {
                model = SystemProperties.get("com.ibm.vm.bitmode"); 
            }            
            if(model != null) {
                try {
                    // Only 32 and 64 are accepted: "64" caches 64, while "128" or a non-numeric
                    // value leaves the field at 0 and falls through to the default below.
                    int m = Integer.parseInt(model);
                    if (m == JVM_DATAMODEL_32_BITS) {
                        mJVMDataModule = JVM_DATAMODEL_32_BITS;
                    } else if (m == JVM_DATAMODEL_64_BITS) {
                        mJVMDataModule = JVM_DATAMODEL_64_BITS;
                    }
                } catch (NumberFormatException nfe) {
                    CAT.ignoreException("Could not determine data model from '" + model + "'", nfe);
                }
            }

            // We can not always determine the JVM data module. If we can not do that we return
            // JVM_DATAMODEL_32_BITS_DEFAULT
            if (mJVMDataModule == 0) {
                CAT.log("unknownDataModel", new String[] { "quest.agent.jvm.datamodel", overrideProperty });
                // Storing 1 instead of leaving 0 stops the detection and the log message from
                // repeating on later calls.
                mJVMDataModule = JVM_DATAMODEL_32_BITS_DEFAULT;
            }
        }

        return mJVMDataModule;
    }

    private SysInfo() {
    }

    /**
     * Splits at the first '=', so "PATH=a=b" gives the name PATH and the value "a=b", and text
     * with no '=' becomes a name with an empty value; a repeated name replaces the earlier value.
     */
    private static void addEnvironmentString(Map environment, String env) {
        String name;
        String value;
        int index = env.indexOf("=");
        if (index == -1) {
            name = env;
            value = "";
        } else {
            name = env.substring(0, index);
            value = env.substring(index + 1);
        }

        environment.put(name, value);
    }

    /**
     * Runs the platform's environment listing command and rebuilds a name-to-value map from its
     * output; on an IOException it logs the error and returns whatever was parsed so far, possibly
     * an empty map.
     */
    private static Map loadEnvironment() {
        HashMap environment = new HashMap();
        BufferedReader in = null;
        try {
            Process p = Runtime.getRuntime().exec(getEnvCommand());
            in = new BufferedReader(new InputStreamReader(p.getInputStream()));
            StringBuffer variable = new StringBuffer();
            String line;
            String lineSep = SystemProperties.get("line.separator");
            while ((line = in.readLine()) != null) {
                /* Windows variable are of the most disgusting types. They can
                * contain embedded newlines. For example:
                * INFO: =C:=\
                * INFO: CoApChk80=net use h: \\<omitted>
                * INFO: Creating CoApChk80
                * INFO: if exist h:\ net use h: /delete
                */
                if (line.indexOf('=') == -1) {
                    // A line without '=' is treated as a continuation of the current variable and
                    // joined with the platform line separator. For example, output lines "X=1",
                    // "more", "Y=2" yield X as "1" plus the separator plus "more", and Y as "2".
                    variable.append(lineSep).append(line);
                } else {
                    // A new name=value line first flushes the variable accumulated so far, then
                    // starts a fresh one.
                    if (variable.length() > 0) {
                        addEnvironmentString(environment, variable.toString());
                    }
                    variable = new StringBuffer(line);
                }
            }

            // The loop flushes only when it meets the next '=' line, so the last variable has to
            // be added here.
            addEnvironmentString(environment, variable.toString());

            try {
                // Waits for the command to exit only after its output has been read to the end; an
                // interrupt is logged and ignored.
                p.waitFor();
            } catch (InterruptedException inte) {
                CAT.ignoreException("This exception is not fatal", inte);
            }
        } catch (IOException ioe) {
            CAT.errorUnexpected("Could not load environment", ioe);
        } finally {
            CommonFileUtil.close(in);
        }

        return environment;
    }

    private static String[] getEnvCommand() {
        // Windows uses the shell's set builtin through cmd /c; every other OS runs env at the
        // fixed path /usr/bin/env.
        if (isWindows()) {
            final String[] cmd = { "cmd", "/c", "set" };
            return cmd;
        } else {
            final String[] cmd = { "/usr/bin/env" };
            return cmd;
        }
    }
}
