/*
 * Tests the mapping of raw OS and architecture strings to canonical names in PlatformName. The
 * mappings come from built-in tables, from regex entries added at runtime, and from the
 * "quest.platform.name" system property, which overrides both parts. Tests that set that property
 * also remove it, and tearDown removes it again, so an assertion that fails before the removal
 * cannot leak the override into later tests. The last test also changes "os.arch" and restores it
 * in a finally block.
 */
package com.raldaro.common.util;

import com.raldaro.common.util15.SystemID;

import java.util.List;

import junit.framework.Assert;
import junit.framework.TestCase;

public class TestPlatformName extends TestCase {

    public TestPlatformName(String arg0) {
        super(arg0);
    }
    
    protected void tearDown () throws Exception {
        super.tearDown();
        
        // delete the platform name override if it was set
        SystemProperties.remove("quest.platform.name"); 
    }

    /**
     * Resolves the running machine's OS name with no argument, so this depends on the host it runs
     * on.
     */
    public void testThisOS() {
        
        String os = PlatformName.getOSName();
        
        Assert.assertNotSame(os, "unknown");
    }

    public void testThisArch() {
        
        String arch = PlatformName.getArchName();
        
        Assert.assertNotSame(arch, "unknown");
    }
    
    /**
     * Each raw name is a spelling that the system property os.arch may report, and every one of
     * them must resolve to some canonical name.
     */
    public void testMostArchitecureNames () {
        
        final String[] NAMES = { "IA32",
                                "x86",
                                "i386",
                                "i486",
                                "i586",
                                "i686",
                                "IA64",
                                "IA64N",
                                "IA64W",
                                "PPC64",
                                "PowerPC",
                                "PPC",
                                "PA_RISC",
                                "PA_RISC2.0",
                                "SPARC",
                                "s390",
                                "s390x",
                                "390" };
        
        for (int i = 0; i < NAMES.length; i++) {
            String result = PlatformName.getArchName(NAMES[i]);
            
            // The test only requires that some mapping exists, not which one. For example "i686"
            // passes whatever name it maps to, as long as that name is not "unknown".
            Assert.assertFalse("Could not determine the canonical arch name for " + NAMES[i],
                               "unknown".equals(result));  
        }
    }
    
    /**
     * Raw names are os.name-style strings, including version-specific Windows names that must all
     * resolve.
     */
    public void testMostOSNames () {
        
        final String[] NAMES = { "Windows",
                                "Windows 2000",
                                "Windows XP",
                                "Windows 2003",
                                "Windows Vista",
                                "Windows 7",
                                "Windows 8",
                                "Windows Server 2012",
                                "Linux",
                                "AIX",
                                "HP-UX",
                                "HP-UX",
                                "Solaris",
                                "SunOS",
                                "Mac OS X" }; 
        
        for (int i = 0; i < NAMES.length; i++) {
            String result = PlatformName.getOSName(NAMES[i]);
            
            Assert.assertFalse("Could not determine the canonical OS name for " + NAMES[i],
                               "unknown".equals(result));  
        }
    }
    
    public void testGetAllOSNames () {
        List names = PlatformName.getCanonicalOSNames();
        
        Assert.assertTrue(names != null);
        Assert.assertTrue(names.size() > 0);
        
        // Canonical names are compared exactly, so the list must hold these lower-case forms, such
        // as "hpux" without a hyphen.
        final String[] CHECKS = { "windows", "linux", "aix", "solaris", "hpux" };
        
        for (int i = 0; i < CHECKS.length; i++) {
            if (!names.contains(CHECKS[i])) {
                Assert.fail("Canonical list of OS names must include " + CHECKS[i]);
            }
        }
    }
    
    public void testGetAllArchNames () {
        List names = PlatformName.getCanonicalArchNames();
        
        Assert.assertTrue(names != null);
        Assert.assertTrue(names.size() > 0);
        
        // Canonical arch names include both 32- and 64-bit variants as separate entries, such as
        // "powerpc" and "powerpc64".
        final String[] CHECKS = { "ia32", "ia64", "powerpc", "powerpc64", "sparc", "x86_64", "parisc", "s390" };
        
        for (int i = 0; i < CHECKS.length; i++) {
            if (!names.contains(CHECKS[i])) {
                Assert.fail("Canonical list of arch names must include " + CHECKS[i]);
            }
        }
    }
    
    public void testRegExOSNames () {
        // The expected name equals the last segment of the mapping key after "os.regex.", so the
        // key, not the pattern, decides what a match returns.
        final String EXPECTED_OS = "impala";
        final String key = "os.regex.impala";
        final String value = ".*Impala.*";
        
        PlatformName.addOSMapping(key, value);
        
        // The mixed-case inputs "ImpALA" and "IMPALA" must still match the pattern ".*Impala.*",
        // so these checks require the matching to ignore case.
        final String[] MATCH_CHECKS = { "Impala Release 2.0.1",
                                        "Another ImpALA Release",
                                        "Last 2.0.1 Release of IMPALA" };
        
        for (int i = 0; i < MATCH_CHECKS.length; i++) {
            Assert.assertEquals(MATCH_CHECKS[i] + " must map to " + EXPECTED_OS, EXPECTED_OS, PlatformName.getOSName(MATCH_CHECKS[i]));
        }
        
        // None of these contains "impala" in any case: "Impal " lacks the final letter and "MPALA"
        // lacks the leading I, so none may map to the added entry.
        final String[] NO_MATCH_CHECKS = { "Playstation 3",
                                           "Impal is missing the final a",
                                           "The leading I is missing from MPALA" };
        
        for (int i = 0; i < NO_MATCH_CHECKS.length; i++) {
            Assert.assertFalse(NO_MATCH_CHECKS[i] + " must NOT map to " + EXPECTED_OS,
                               EXPECTED_OS.equals(PlatformName.getOSName(NO_MATCH_CHECKS[i])));
        }
    }
    
    public void testRegExArchNames () {
        // Same check as the OS regex test, but for architectures. The key prefix here is
        // "arch.regex." and the canonical result is "chevy".
        final String EXPECTED_ARCH = "chevy";
        final String key = "arch.regex.chevy";
        final String value = ".*Chevy.*";
        
        PlatformName.addArchMapping(key, value);
        
        final String[] MATCH_CHECKS = { "Chevy Release 2.0.1",
                                        "Another ChEVy Release",
                                        "Last 2.0.1 Release of CHEVY" };
        
        for (int i = 0; i < MATCH_CHECKS.length; i++) {
            Assert.assertEquals(MATCH_CHECKS[i] + " must map to " + EXPECTED_ARCH,
                                EXPECTED_ARCH,
                                PlatformName.getArchName(MATCH_CHECKS[i]));
        }
        
        final String[] NO_MATCH_CHECKS = { "Playstation 3",
                                           "Chev is missing the final y",
                                           "The leading C is missing from HEVY" };
        
        for (int i = 0; i < NO_MATCH_CHECKS.length; i++) {
            Assert.assertFalse(NO_MATCH_CHECKS[i] + " must NOT map to " + EXPECTED_ARCH,
                               EXPECTED_ARCH.equals(PlatformName.getArchName(NO_MATCH_CHECKS[i])));
        }
    }
    
    public void testNameOverride () {
        // The override value is split at the hyphen: "overridename" is taken as the OS and
        // "overridearch" as the architecture.
        SystemProperties.set("quest.platform.name", "overridename-overridearch");
        
        // The overload with false ignores the override and maps the real os.name. The one-argument
        // overload applies the override, which is why the two results must differ.
        final String realName = PlatformName.getOSName(SystemProperties.get("os.name"), false);
        final String overrideName = PlatformName.getOSName(SystemProperties.get("os.name"));
        
        Assert.assertTrue("overridename".equals(overrideName));
        Assert.assertFalse("overridename".equals(realName));
        
        SystemProperties.remove("quest.platform.name");
    }
    
    public void testArchOverride () {
        SystemProperties.set("quest.platform.name", "overridename-overridearch");
        
        // Mirrors the OS override test: with false the real os.arch is mapped, and without it the
        // part after the hyphen is returned.
        final String realName = PlatformName.getArchName(SystemProperties.get("os.arch"), false);
        final String overrideName = PlatformName.getArchName(SystemProperties.get("os.arch"));
        
        Assert.assertTrue("overridearch".equals(overrideName));
        Assert.assertFalse("overridearch".equals(realName));
        
        SystemProperties.remove("quest.platform.name");
    }
    
    /**
     * A null input must give the "unknown" fallback rather than throwing.
     */
    public void testNullArch () {
        final String arch = PlatformName.getArchName(null);
        
        Assert.assertEquals (arch, "unknown");
    }
    
    public void testNullOS () {
        final String os = PlatformName.getOSName(null);
        
        Assert.assertEquals(os, "unknown");
    }

    /**
     * os.arch "aarch64" has a canonical name, and SystemID takes it as it takes the machine's own.
     */
    public void testAarch64 () {
        // The real arch is saved first so that the finally block can put it back even if an
        // assertion fails.
        final String arch = SystemProperties.get("os.arch");
        final String id = SystemID.getSystemID();
        SystemProperties.set("os.arch", "aarch64");
        try {
            // The no-argument call must read os.arch as it is now, so the value set just above has
            // to take effect without reloading anything.
            Assert.assertEquals("aarch64", PlatformName.getArchName());
            // The system ID captured before the change must equal the ID computed after it.
            Assert.assertEquals(id, SystemID.getSystemID());
        } finally {
            SystemProperties.set("os.arch", arch);
        }
    }
}
