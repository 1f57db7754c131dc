/*
 * Runs three build tools on small inputs and checks the files they produce. Every test writes its
 * input under mDir with write, runs the tool in-process (javac with an annotation processor host,
 * the javadoc tool with a doclet host, or an Ant project), then reads the output back with read.
 * All paths are relative to mDir, which setUp replaces with a fresh temporary directory before
 * every test, so tests never see each other's files.
 */
package com.raldaro.common.tools;

import com.raldaro.common.stubs.javadoc.DocletHost;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.tools.JavaCompiler;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import junit.framework.TestCase;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;

/**
 * Runs each build tool the way the README gives it, on a tiny input in a temporary directory.
 */
public class TestTools extends TestCase {
    private File mDir;

    protected void setUp() throws Exception {
        mDir = Files.createTempDirectory("tools").toFile();
    }

    /**
     * Creates missing parent directories first, so nested names such as src/demo/Counter.java
     * work; an existing file is overwritten.
     */
    private File write(String name, String text) throws Exception {
        File f = new File(mDir, name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    private String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(mDir, name).toPath()), StandardCharsets.UTF_8);
    }

    public void testMBeanInterfaceApf() throws Exception {
        File src = write("src/demo/Counter.java", "package demo;\n"
            + "import com.raldaro.common.tools.annotation.*;\n"
            + "@ImplicitMBeanInterface public class Counter {\n"
            + "    @ImplicitMBeanInterfaceMethod public int getCount() { return 0; }\n"
            + "    public void reset() {}\n}\n");
        new File(mDir, "gen").mkdirs();
        new File(mDir, "classes").mkdirs();
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        // The test's own class path is passed so the processor host, the factory and the
        // annotations resolve; -s puts generated sources in gen and -d puts classes in classes. A
        // return code of 0 means compilation succeeded.
        int rc = javac.run(null, null, null, "-processor", "com.raldaro.common.stubs.apt.AptHost",
            "-Afactory=com.raldaro.common.tools.apf.mbean.MBeanInterfaceApf",
            "-cp", System.getProperty("java.class.path"), "-s", mDir + "/gen", "-d", mDir + "/classes", src.getPath());
        assertEquals(0, rc);
        String mbean = read("gen/demo/CounterMBean.java");
        assertTrue(mbean, mbean.contains("interface CounterMBean"));
        assertTrue(mbean, mbean.contains("getCount()"));
        assertFalse(mbean, mbean.contains("reset()"));
        // The generated interface must also have been compiled, not only written as source.
        assertTrue(new File(mDir, "classes/demo/CounterMBean.class").isFile());
    }

    public void testMBeanInterfaceDoclet() throws Exception {
        File src = write("src/demo/Pump.java", "package demo;\n"
            + "/** A pump. */\npublic class Pump {\n"
            + "    /** Pumps the sizes.\n     * @param sizes the sizes */\n"
            + "    public void pump(int[] sizes) {}\n}\n");
        StandardJavaFileManager fm = ToolProvider.getSystemDocumentationTool().getStandardFileManager(null, null, null);
        // The anchored regular expression ^demo\.Pump$ limits the doclet to the one class written
        // above.
        boolean ok = ToolProvider.getSystemDocumentationTool().getTask(null, fm, null, DocletHost.class,
            Arrays.asList("-d", mDir + "/out", "-classNameRegExp", "^demo\\.Pump$"),
            fm.getJavaFileObjects(src)).call();
        assertTrue(ok);
        String info = read("out/demo/Pump.javadoc");
        assertTrue(info, info.contains("Pumps the sizes."));
        assertTrue(info, info.contains("the sizes"));
        // "[I" is the JVM descriptor for int[], so this checks that the parameter type is recorded
        // in descriptor form.
        assertTrue(info, info.contains("=[I"));
    }

    public void testLogMessageCatalogAntTask() throws Exception {
        JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(mDir, "msgs.jar")));
        jar.putNextEntry(new ZipEntry("com/x/LogResources.properties"));
        // ISO-8859-1 is the encoding java.util.Properties reads by default. The .level key is
        // expected to become a level attribute rather than a message of its own.
        jar.write("Pump.started=Pump {0} started\nPump.started.level=WARN\n".getBytes(StandardCharsets.ISO_8859_1));
        // A second package is added so the include pattern com/x/ has something to leave out,
        // which the last assertion checks.
        jar.putNextEntry(new ZipEntry("com/y/LogResources.properties"));
        jar.write("Other.msg=Other\n".getBytes(StandardCharsets.ISO_8859_1));
        jar.close();
        File build = write("build.xml", "<project name='logcat' default='catalog'>\n"
            + "  <taskdef name='logcatalog' classname='com.raldaro.common.tools.log.ant.LogMessageCatalogAntTask'/>\n"
            + "  <target name='catalog'>\n"
            + "    <logcatalog dest='catalog.xml'>\n"
            + "      <fileset dir='.' includes='*.jar'/>\n"
            + "      <include pattern='com/x/'/>\n"
            + "    </logcatalog>\n  </target>\n</project>\n");
        Project project = new Project();
        project.init();
        // Surefire's basedir property would otherwise put the catalogue into the module folder.
        project.setBasedir(mDir.getPath());
        // Parses build.xml into the project; executeTarget then runs its default target, catalog.
        ProjectHelper.configureProject(project, build);
        project.executeTarget(project.getDefaultTarget());
        String xml = read("catalog.xml");
        assertTrue(xml, xml.contains("<log-messages"));
        // The message id is expected to carry the package path from the jar entry, with the
        // slashes turned into dots.
        assertTrue(xml, xml.contains("id=\"com.x.Pump.started\""));
        assertTrue(xml, xml.contains("level=\"WARN\""));
        assertTrue(xml, xml.contains("Pump {0} started"));
        assertFalse(xml, xml.contains("com.y.Other.msg"));
    }
}
