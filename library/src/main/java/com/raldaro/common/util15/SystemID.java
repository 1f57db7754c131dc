/*
 * Works out a machine identifier by dispatching on the platform name to a platform-specific probe,
 * which runs system tools or reads system files and returns the first usable value, or null. Tool
 * runs go through execCommand, which stores each successful trimmed output in a shared static
 * cache keyed by the command line. The Linux file reads store their contents there too, and
 * getRawData copies that cache into a map for inspection. All members are static, and the private
 * constructor prevents instances.
 */
package com.raldaro.common.util15;

import com.raldaro.common.cache.SoftCache;
import com.raldaro.common.launcher.runner.IllegalProcessStateException;
import com.raldaro.common.launcher.runner.LauncherProcess;
import com.raldaro.common.launcher.runner.ProcessRunner;
import com.raldaro.common.log.LogCategory;
import com.raldaro.common.util.PlatformName;
import com.raldaro.common.util.StringUtil;
import com.raldaro.common.util.SysInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Utility to allow retrieval of the system-id.
 */
public class SystemID
{
    private static final LogCategory CAT = LogCategory.getInstance(SystemID.class);

    /**
     * A cache that allows collection of the raw ids which can be used to generate a final
     * system id.
     */
    private static final SoftCache mCommandCache = new SoftCache();

    private SystemID()
    {
    }

    /**
     * Gets the system ID for this computer.
     *
     * @return The ID of the computer or {@code null} in the event of an error.
     */
    public static String getSystemID()
    {
        // Only the listed platform names are handled; any other name is logged and yields null.
        // Any exception from a probe, including IOException, is caught below, so callers get a
        // string or null.
        try {
            final String platform = PlatformName.getPlatformName();
            if (platform.equals("windows-ia32") || platform.equals("windows-x86_64")) {
                return getWindowsSystemID();
            }
            else if (platform.equals("linux-ia32") || platform.equals("linux-x86_64") || platform.equals("linux-aarch64")) {
                return getLinuxSystemID();
            }
            else if (platform.equals("solaris-ia32") || platform.equals("solaris-x86_64")) {
                return getSolarisX86SystemID();
            }
            else if (platform.equals("solaris-sparc") || platform.equals("solaris-sparc64")) {
                return getSolarisSystemID();
            }
            else if (platform.equals("aix-powerpc") || platform.equals("aix-powerpc64")) {
                return getAIXSystemID();
            }
            else if (platform.equals("hpux-ia64")) {
                return getHPUXSystemID();
            }
            else {
                CAT.errorUnexpected("Unrecognized platform: " + platform);
                return null;
            }
        }
        catch (Exception e) {
            CAT.errorUnexpected("Could not determine System ID", e);
            return null;
        }
    }

    /**
     * Gets the raw command outputs and file contents collected while determining the system ID.
     *
     * @return a map from command line or source description to its output
     */
    public static Map<String, String> getRawData()
    {
        // Each key is a joined command line or a "Contents of ..." label, and each value is the
        // trimmed text stored for it. The map reflects whatever the cache holds when called, so it
        // is empty until getSystemID has run.
        final Map<String, String> result = new HashMap<String, String>(3);
        final Set keys = mCommandCache.getKeys();

        for (Object key : keys) {
            result.put(key.toString(), mCommandCache.get(key).toString());
        }

        return result;
    }

    private static String getWindowsSystemID() throws IOException
    {
        // The VBScript queries WMI for the UUID of Win32_ComputerSystemProduct and echoes it; it
        // is written to a temporary .vbs file and passed to cscript by path.
        final String script = "strComputer = \".\"\n" +
                "Set wmi = GetObject(\"winmgmts:\" & \"{impersonationLevel=impersonate}!\\\\\" & strComputer & \"\\root\\cimv2\")\n" +
                "Set items = wmi.ExecQuery(\"Select UUID from Win32_ComputerSystemProduct\")\n" +
                "For Each object in items\n" +
                "    Wscript.Echo object.UUID\n" +
                "Next";

        final File scriptFile = File.createTempFile("dell-forge-common", ".vbs");
        try {
            final FileWriter fw = new FileWriter(scriptFile);
            fw.write(script);
            fw.close();

                                // locate cscript under the system root, falling back to C:\Windows.
            String systemRoot   = (String) SysInfo.getEnvironmentMap().get("SystemRoot");
            if (systemRoot == null) {
                systemRoot = "C:\\Windows";
            }

            final String scriptExe  = new File(systemRoot, "\\system32\\cscript.exe").getCanonicalPath();
            // //NoLogo suppresses the cscript banner so stdout holds only the echoed UUID, and
            // //T:15 stops the script after 15 seconds.
            final String[] scriptArgs   = new String[]{ scriptExe, scriptFile.getCanonicalPath(), "//NoLogo", "//T:15" };
            String uuid = StringUtil.safeTrim(execCommand("getWindowsSystemID", scriptArgs));
            if(uuid == null) {
                return null;
            }

                                // For windows, we need to swap the bytes around to conform with
                                // the standard UUID ordering.
            String[] fields = uuid.split("-");
            if (fields.length != 5) {
                CAT.errorUnexpected("Failed to parse Windows system UUID: " + uuid);
                return null;
            }
            // Parsing through Long and Integer before narrowing lets values above the signed int
            // or short range, such as "ffffffff" or "ffff", parse without an exception; the casts
            // keep the bit pattern.
            int field0 = (int) Long.parseLong(fields[0], 16);
            short field1 = (short) Integer.parseInt(fields[1], 16);
            short field2 = (short) Integer.parseInt(fields[2], 16);

            // The bytes of each of the first three fields are reversed, so
            // "33221100-5544-7766-..." becomes "00112233-4455-6677-..."; the last two fields are
            // copied unchanged.
            field0 = swap(field0);
            field1 = swap(field1);
            field2 = swap(field2);

            // %x on a negative int or short prints its unsigned two's-complement form, so a
            // swapped value with the top bit set still gives exactly 8 or 4 hex digits.
            final String formatted = String.format("%08x-%04x-%04x-%s-%s", field0, field1, field2, fields[3], fields[4]).toLowerCase(Locale.ENGLISH);
            return formatted;
        }
        finally {
            // The finally block runs on every exit path, including the early null returns, so the
            // script file is either removed or scheduled for removal when the JVM exits.
            if (!scriptFile.delete()) {
                                // fall back to deleting the temp file on exit
                scriptFile.deleteOnExit();
            }
        }
    }

    private static int swap(int i)
    {
        // Reverses the four bytes of an int: 0x11223344 becomes 0x44332211.
        int b1 = i & 0xff;
        int b2 = (i >> 8) & 0xff;
        int b3 = (i >> 16) & 0xff;
        int b4 = (i >> 24) & 0xff;

        return b1 << 24 | b2 << 16 | b3 << 8 | b4;
    }

    private static short swap(short s)
    {
        // Reverses the two bytes of a short: 0x1122 becomes 0x2211; masking keeps the
        // sign-extended high byte to eight bits.
        int b1 = s & 0xff;
        int b2 = (s >> 8) & 0xff;

        return (short) (((b1 & 0xff) << 8) | ((b2 & 0xff)));
    }

    private static String getLinuxSystemID() throws IOException
    {
        /*
         * Sources, tried in order:
         * hal-get-property --udi /org/freedesktop/Hal/devices/computer --key smbios.system.uuid
         * hal-get-property --udi /org/freedesktop/Hal/devices/computer --key system.hardware.uuid
         * /sys/devices/virtual/dmi/id/product_uuid
         * /usr/sbin/dmidecode -t 1
         * /etc/machine-id
         */

        // ********** Gets the path to the HAL UUID tool **********

        final File halExe = new File("/usr/bin/hal-get-property");
        // HAL is consulted only when its tool exists. Each property's output is accepted only if
        // UUID.fromString parses it; otherwise the next property, and then the next source, is
        // tried.
        if (halExe.isFile()) {
            final String[] halProperties = new String[]{"smbios.system.uuid", "system.hardware.uuid"};
            for (String halProperty : halProperties) {
                final String[] args = new String[]{halExe.getPath(), "--udi", "/org/freedesktop/Hal/devices/computer", "--key", halProperty};
                final String output = StringUtil.safeTrim(execCommand("hal-get-property", args));
                if (!StringUtil.isEmpty(output)) {
                    try {
                        UUID.fromString(output);
                        return output;
                    } catch (IllegalArgumentException ile) {
                        CAT.ignoreException("Skipping invalid UUID from HAL property " + halProperty + "=" + output, ile);
                        // nothing found; keep looking.
                    }
                }
            }
        }

        // ********** Look for the `/sys/devices/virtual/dmi/id/product_uuid` **********

        final File uuidFile = new File("/sys/devices/virtual/dmi/id/product_uuid");
        if (uuidFile.canRead()) {
            try {
                final FileInputStream fis = new FileInputStream(uuidFile);
                try {
                    // A single read of up to 256 bytes is taken. new String(data) decodes the
                    // whole buffer, and trim removes both the zero bytes filling the unused tail
                    // and the trailing newline.
                    final byte[] data = new byte[256];
                    final int read = fis.read(data);
                    if (read > 0) {
                        final String result = new String(data).trim();
                        // The file's contents are cached here by hand, because they do not pass
                        // through execCommand.
                        mCommandCache.put("Contents of /sys/devices/virtual/dmi/id/product_uuid", result);
                        return result;
                    }
                    // An empty file falls through to the next source instead of returning an empty
                    // string.
                    CAT.debug("Nothing to read from " + uuidFile);
                } finally {
                    fis.close();
                }
            } catch (IOException e) {
                CAT.ignoreException("Could not read " + uuidFile, e);
            }
        }

        // ********** Look for the `/usr/sbin/dmidecode` **********

        final File devMem = new File("/dev/mem");
        final File dmiDecode = new File("/usr/sbin/dmidecode");
        // dmidecode is run only when /dev/mem is readable as well as the tool itself.
        if (devMem.canRead() && dmiDecode.canRead()) {
            final String[] args = new String[]{dmiDecode.getPath(), "-t", "1"};
            final String output = StringUtil.safeTrim(execCommand("dmidecode", args));
            if (output != null) {
                String line = StringUtil.safeTrim(findOutputLine(output, "UUID:"));
                if (line != null) {
                    // The offset of 6 skips "UUID:" and the single space after it; the remainder
                    // is trimmed and must parse as a UUID to be used.
                    line = StringUtil.safeTrim(line.substring(line.indexOf("UUID:") + 6));
                    try {
                        // Make sure dmidecode returned a valid UUID
                        UUID.fromString(line);
                        return line;
                    } catch (IllegalArgumentException ile) {
                        CAT.ignoreException("Skipping invalid UUID from dmidecode =" + line, ile);
                        // nothing found; keep looking.
                    }
                }
            }
        }

        // ********** Look for the `/etc/machine-id` **********

        final File etcMachineId = new File("/etc/machine-id");
        // This is the last source, and its contents are returned and cached without any UUID
        // format check.
        if (etcMachineId.canRead()) {
            try {
                final FileInputStream fis = new FileInputStream(etcMachineId);
                try {
                    final byte[] data = new byte[256];
                    final int read = fis.read(data);
                    if (read > 0) {
                        final String result = new String(data).trim();
                        mCommandCache.put("Contents of " + etcMachineId, result);
                        return result;
                    }
                    CAT.debug("Nothing to read from " + etcMachineId);
                } finally {
                    fis.close();
                }
            } catch (IOException e) {
                CAT.ignoreException("Could not read " + etcMachineId, e);
            }
        }

        // Reached when none of the four sources yields a value.
        return null;
    }

    private static String getSolarisX86SystemID() throws IOException
    {
        final File smbios = new File("/usr/sbin/smbios");
        if (smbios.isFile()) {
            final String[] args = new String[]{smbios.getPath(), "-t", "SMB_TYPE_SYSTEM"};
            final String output = execCommand("smbios", args);
            final String line = output == null ? null : findOutputLine(output, "UUID");
            if (line != null) {
                // For a line such as "UUID: abc", parts[1] is the text between the first colon and
                // any second colon.
                final String[] parts = line.split(":");
                final String hostID = parts[1].trim();
                // Inside a Solaris zone the zone name is appended after '@', giving values like
                // hostID@zonename.
                final String zoneName = getSolarisZoneName();
                if (zoneName != null) {
                    return hostID + '@' + zoneName;
                }
                return hostID;
            }
        }

        // Also reached when smbios exits non-zero, because execCommand then returns null, or
        // prints no UUID line.
        return getSolarisSystemID();
    }

    /**
     * Serves SPARC and acts as the fallback for x86; returns null if hostid is missing or exits
     * non-zero.
     */
    private static String getSolarisSystemID() throws IOException
    {
        final File hostIDTool = new File("/usr/bin/hostid");
        if (hostIDTool.isFile()) {
            final String[] args = new String[]{hostIDTool.getPath()};
            String hostID = execCommand("hostid", args);
            if (hostID != null) {
                final String zoneName = getSolarisZoneName();
                if (zoneName != null) {
                    hostID += '@' + zoneName;
                }
                return hostID;
            }
        }

        return null;
    }

    /**
     * Returns null when zonename is missing or fails, in which case callers return the bare host
     * ID.
     */
    private static String getSolarisZoneName() throws IOException
    {
        final File zonename = new File("/usr/bin/zonename");
        if (zonename.isFile()) {
            final String[] args = new String[]{zonename.getPath()};
            return execCommand("zonename", args);
        }
        return null;
    }

    private static String getAIXSystemID() throws IOException
    {
        // The AIX and HP-UX probes return the tool's trimmed output directly, or null on a
        // non-zero exit, with no format check.
        final String[] args = new String[]{"/usr/bin/uname", "-f"};
        return execCommand("uname", args);
    }

    private static String getHPUXSystemID() throws IOException
    {
        final String[] args = new String[]{"getconf", "PARTITION_IDENT"};
        return execCommand("getconf", args);
    }

    private static String execCommand(final String name, final String[] args) throws IOException
    {
        final LauncherProcess process = new ProcessRunner.Builder(name, args[0], Arrays.asList(args)).build();
        try {
            // Stdout is read only after the process exits. A non-zero exit returns null without
            // caching, so only successful runs appear in getRawData.
            final int exitCode = process.waitFor();
            if (exitCode != 0) {
                return null;
            }

            final String result = readAll(process.getStdout()).trim();
            mCommandCache.put(StringUtil.coerceAndJoinArray(args, " "), result);
            return result;
        } catch (InterruptedException e) {
            // On interruption the process is destroyed and the thread's interrupt flag is set
            // again so callers can still see it; the method then returns null.
            CAT.debug("interrupted while waiting for process to end: " + process.getName(), e);
            process.destroy();
            Thread.currentThread().interrupt();
        } catch (IllegalProcessStateException e) {
            CAT.errorUnexpected(process.getName(), e);
        }
        return null;
    }

    private static String readAll(final InputStream is) throws IOException
    {
        // Decodes with the platform default charset and reads in 256-char chunks until the end of
        // the stream.
        final InputStreamReader r = new InputStreamReader(is);
        final StringBuilder sb = new StringBuilder();
        final char[] buf = new char[256];
        while (true) {
            final int read = r.read(buf);
            if (read < 0) {
                break;
            }
            if (read > 0) {
                sb.append(buf, 0, read);
            }
        }
        return sb.toString();
    }

    /**
     * Finds the first line of the output that contains the search string.
     *
     * @param output the command output to search
     * @param searchString the text to look for
     * @return the first matching line, or {@code null} if none matches
     */
    private static String findOutputLine(final String output, final String searchString)
    {
        // Splits on CRLF, LF or CR so output with any line-ending convention is searched line by
        // line; the match is a plain substring test.
        final String[] lines = output.split("\r\n|\n|\r");
        for (String line : lines) {
            if (line.contains(searchString)) {
                return line;
            }
        }
        return null;
    }
}
