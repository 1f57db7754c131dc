/*
 * Checks that every logging call in the analysed classes names a message that exists in the
 * `LogResources` bundle of its package, and reports bundle entries that no call uses. The
 * constructor loads every `LogResources.properties` found in archive class path entries and
 * records all of their keys. `visitClassContext` then scans each method's bytecode for calls to
 * logger methods and walks back to the string constant pushed as the first argument. Each key that
 * a call references is removed from the recorded set. `report` finally reports the keys that are
 * left as unused, attaching them to the first class visited.
 */
package com.raldaro.common.test.findbugs;

import com.raldaro.common.config.Config;
import com.raldaro.common.config.ConfigNotFoundException;
import com.raldaro.common.config.InvalidValueException;
import com.raldaro.common.log.LogCategory;
import com.raldaro.common.log.LogLevel;
import com.raldaro.common.util.RecursiveJarEntryEnumerator;

import edu.umd.cs.findbugs.BugInstance;
import edu.umd.cs.findbugs.BugReporter;
import edu.umd.cs.findbugs.Detector;
import edu.umd.cs.findbugs.Project;
import edu.umd.cs.findbugs.ba.AnalysisContext;
import edu.umd.cs.findbugs.ba.ClassContext;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.Set;

import org.apache.bcel.classfile.JavaClass;
import org.apache.bcel.classfile.Method;
import org.apache.bcel.generic.BranchInstruction;
import org.apache.bcel.generic.ConstantPoolGen;
import org.apache.bcel.generic.Instruction;
import org.apache.bcel.generic.InstructionHandle;
import org.apache.bcel.generic.InvokeInstruction;
import org.apache.bcel.generic.LDC;
import org.apache.bcel.generic.MethodGen;
import org.apache.bcel.generic.ObjectType;
import org.apache.bcel.generic.ReferenceType;

public class FindLogMessageBugs
    implements Detector
{
  private static final String LOG_RESOURCES_PROP_FILE_EXT = ".properties";
  private static final String LOG_RESOURCES_PROP_FILE_BASE_NAME = "LogResources";
  private static final String LOG_RESOURCES_PROP_FILE_NAME = "LogResources.properties";

  private final BugReporter mReporter;
  private final Set<LogKey> mAllLogKeys = new HashSet<LogKey>();

  private final TestConfig mConfig = TestConfig.load(); /* null when the config file is missing: no native-only messages, no custom loggers */
  private final Set<String> mNativeOnlyMessages = new HashSet<String>(mConfig == null ? Collections.<String>emptyList() : mConfig.getNativeOnlyMessages());
  /**
   * Bundle name, such as `com.x.LogResources`, mapped to the loaded properties; a later file with
   * the same bundle name replaces an earlier one.
   */
  private final Map<String, ResourceBundle> mLogResources = new HashMap<String, ResourceBundle>();
  /**
   * Class name mapped to the method names on it that count as logging calls; `isLogInvocation`
   * looks up the exact class named in the call's constant pool reference.
   */
  private final Map<String, Set<String>> mLoggerClasses = new HashMap<String, Set<String>>();

  /**
   * Set only while `testLogMessages` runs for a class, because the per-instruction `reportBug`
   * reads the current class from it.
   */
  private ClassContext mCurClass;

  private ClassContext mFirstClassWeSaw = null; /* Used to attach class-less bugs to some class */

  public FindLogMessageBugs(BugReporter bugReporter)
      throws IOException
  {
    mReporter = bugReporter;
    // The project comes from the current analysis context, so the detector must be built while an
    // analysis is running.
    List<String> analysisClassPath = getProject().getFileList();

    // Scan every class path entry for log resource bundles
    for(String file : analysisClassPath)
    {
      File root = new File(file);
      try
      {
        // A failure in one entry is reported as an internal error, and the loop still scans the
        // remaining entries.
        findAllLogResources(root);
      }
      catch(Exception ex)
      {
        BugReportUtils.reportInternalError(this, bugReporter, ex, getClass().getName());
      }
    }

    // Stick the map list configuration into a real map
    if(mConfig != null)
    {
      for(Map.Entry<String, List<String>> entry : mConfig.getCustomLoggers().entrySet())
      {
        mLoggerClasses.put(entry.getKey(), new HashSet<String>(entry.getValue()));
      }
    }

    // Always add LogCategory entries
    mLoggerClasses.put(LogCategory.class.getName(),
        new HashSet<String>(Arrays.asList(new String[] { "log", "logOnce", "config", "getMessage" })));
  }

  private static Project getProject()
  {
    return AnalysisContext.currentAnalysisContext().getSourceFinder().getProject();
  }

  private void reportBug(String message, MethodGen mg, InstructionHandle ih)
  {
    BugInstance bug = new BugInstance(this, "QSFT_LF_LOGGING_CODE_FLAW", 1);
    String srcFileName = mCurClass.getJavaClass().getSourceFileName();
    bug.addString(message);
    bug.addClass(mCurClass.getJavaClass());
    bug.addMethod(mg, srcFileName);
    bug.addSourceLine(mCurClass, mg, srcFileName, ih);
    mReporter.reportBug(bug);
  }

  private void reportBug(String logBundleName, String logKey)
  {
    BugInstance bug = new BugInstance(this, "QSFT_UL_UNUSED_LOG_MESSAGE", 1);

    // This can only be reported at the class level. Attaching it to the first class
    // seen keeps it from being reported more than once.
    if(mFirstClassWeSaw != null)
    {
      bug.addClass(mFirstClassWeSaw.getClassDescriptor());
      bug.addString(logBundleName);
      bug.addString(logKey);
      mReporter.reportBug(bug);
    }
  }

  /**
   * @param ctx The class being visited.
   */
  public void visitClassContext(ClassContext ctx)
  {
    if(mFirstClassWeSaw == null)  // Doesn't matter what class, we just don't want more than one.
    {
      mFirstClassWeSaw = ctx;
    }
    try
    {
      // Cleared after the scan; if the scan throws, the field keeps this class until the next
      // visit sets it again.
      mCurClass = ctx;
      testLogMessages(mCurClass.getJavaClass());
      mCurClass = null;
    }
    catch(Exception ex)
    {
      BugReportUtils.reportInternalError(this, mReporter, ex, ctx.getJavaClass());
    }
  }

  public void report()
  {
    // Every key still here was never removed by `testLdcToken`, so no call in the analysed classes
    // referenced it.
    for(LogKey key : mAllLogKeys)
    {
      reportBug(key.mBundleName, key.mKey);
    }
    // Clearing means a second `report` call reports nothing unless the bundles are loaded again.
    mLogResources.clear();
    mAllLogKeys.clear();
  }

  /**
   * Enumerates the entries of an archive class path entry and loads every LogResources
   * properties file found into a map keyed by its bundle name.
   *
   * @param classPathRoot
   * @throws Exception
   */
  private void findAllLogResources(File classPathRoot)
      throws Exception
  {
    // Only archive files are enumerated, so properties files that sit in directory class path
    // entries are never loaded.
    if(classPathRoot.isDirectory() == false &&
        classPathRoot.getName().toLowerCase().endsWith(".class") == false)
    {
      RecursiveJarEntryEnumerator.enumerate(new RecursiveJarEntryEnumerator.Listener()
      {
        public void enumerateEntry(String entryName, InputStream contents)
            throws Exception
        {
          // Any name ending in `LogResources.properties` matches, including a longer name such as
          // `FooLogResources.properties`.
          if(entryName.endsWith(LOG_RESOURCES_PROP_FILE_NAME) == true)
          {
            processLogResources(contents, entryName);
          }
        }
      }, classPathRoot, true);
    }
  }

  private void processLogResources(InputStream contents, String resourceEntryName)
      throws Exception
  {
    if(resourceEntryName.startsWith("WEB-INF/classes/") == true)
    {
      // Strips the web-archive class folder so the bundle name starts at the package, as it would
      // on a class path.
      resourceEntryName = resourceEntryName.substring("WEB-INF/classes/".length());
    }

    String bundleName = resourceEntryName.replace("\\", ".").replace("/", ".");
    // Example: `WEB-INF/classes/com/x/LogResources.properties` becomes
    // `com/x/LogResources.properties`, then `com.x.LogResources.properties`, and dropping the
    // 11-character extension leaves `com.x.LogResources`.
    bundleName = bundleName.substring(0, bundleName.length() - LOG_RESOURCES_PROP_FILE_EXT.length());

    PropertyResourceBundle props = new PropertyResourceBundle(contents);
    mLogResources.put(bundleName, props);
    Enumeration<String> keys = props.getKeys();
    while(keys.hasMoreElements() == true)
    {
      String key = keys.nextElement();
      // Native-only messages are never added to the set, so they are never reported as unused.
      if(isNativeOnlyMessage(bundleName, key) == false)
      {
        mAllLogKeys.add(new LogKey(bundleName, key));
      }
    }
  }

  private static String getPackageName(String logBundleName)
  {
    // Removes the base name and its preceding dot: `com.x.LogResources` gives `com.x`.
    return logBundleName.substring(0, logBundleName.length() - LOG_RESOURCES_PROP_FILE_BASE_NAME.length() - 1);
  }

  private boolean isNativeOnlyMessage(String bundleName, String key)
  {
    String packageName = getPackageName(bundleName);
    if(key.endsWith(".level") == true)
    {
      // Removes the six characters of `.level`, so a message and its level key map to the same
      // entry. For example, `Foo.start.level` in `com.x.LogResources` is tested as
      // `com.x.Foo.start`.
      key = key.substring(0, key.length() - 6);
    }
    String testMessage = packageName + "." + key;
    return mNativeOnlyMessages.contains(testMessage);
  }

  private static boolean isEmptyMethod(Method m)
  {
    // Methods without bytecode are skipped, since `MethodGen` would have no instruction list to
    // scan.
    return m.isNative() || m.isAbstract() || (m.getCode() == null);
  }

  public void testLogMessages(JavaClass classRep)
      throws Exception
  {
    Method[] methods = classRep.getMethods();
    // One constant pool generator built from the class's constant pool is shared by every method
    // of the class.
    ConstantPoolGen cp = new ConstantPoolGen(classRep.getConstantPool());

    for(int i = 0; i < methods.length; i++)
    {
      if(isEmptyMethod(methods[i]) == false)
      {
        testMsgs(new MethodGen(methods[i], classRep.getClassName(), cp), cp);
      }
    }
  }

  private boolean isLogInvocation(InvokeInstruction inst, ConstantPoolGen cp)
  {
    ReferenceType refType = inst.getReferenceType(cp);

    // Array receivers, such as calls to `clone` on an array, have no class name to look up.
    if(refType instanceof ObjectType == false)
    {
      return false;
    }

    Set<String> loggingMethods = mLoggerClasses.get(((ObjectType)refType).getClassName());
    if(loggingMethods == null)
    {
      return false;
    }

    return loggingMethods.contains(inst.getMethodName(cp));
  }

  private Instruction getFirstParamPush(InstructionHandle[] ih, int invokeIndex, ConstantPoolGen cp, MethodGen mg)
  {
    Instruction invokeInstruction = ih[invokeIndex].getInstruction();

    // Number of Java stack locations from where we currently are, to the start of
    // the invoke parameters.
    int stackNeeded = invokeInstruction.consumeStack(cp) - 1;

    for(int i = invokeIndex - 1; i >= 0; i--)
    {
      Instruction walkInst = ih[i].getInstruction();

      // Branches are not followed; one found while walking back is reported instead.
      if(walkInst instanceof BranchInstruction)
      {
        reportBug("I expected a branch instruction here about as much as I expected a spanish inquisition", mg, ih[i]);
        return null;
      }
      // An instruction that pushes values supplies slots that are still needed; one that also pops
      // values needs that many earlier pushes in turn.
      stackNeeded -= walkInst.produceStack(cp);
      if(stackNeeded <= 0)
      {
        return walkInst;
      }
      stackNeeded += walkInst.consumeStack(cp);
    }
    // Reaching the method start without the count falling to zero returns null.
    return null;
  }

  private void testMsgs(MethodGen mg, ConstantPoolGen cp)
  {
    InstructionHandle[] ih = mg.getInstructionList().getInstructionHandles();
    for(int i = 0; i < ih.length; i++)
    {
      Instruction inst = ih[i].getInstruction();
      if(inst instanceof InvokeInstruction &&
          isLogInvocation((InvokeInstruction)inst, cp) == true)
      {
        Instruction tokenPush = getFirstParamPush(ih, i, cp, mg);
        if(tokenPush == null)
        {
          // After a branch has been reported, the same call gets this second report too, because
          // `getFirstParamPush` returns null in both cases.
          reportBug("Could not find log message push", mg, ih[i]);
        }
        else if(tokenPush instanceof LDC)
        {
          // An `LDC` can also push an int, a float or a class constant, and those are reported
          // instead of being looked up.
          Object tokenObj = ((LDC)tokenPush).getValue(cp);
          if(tokenObj instanceof String)
          {
            testLdcToken(mg, ih[i], (String)tokenObj);
          }
          else
          {
            reportBug("First param push is not a String constant: " +
                tokenObj.getClass() + " (" + tokenObj + ")", mg, ih[i]);
          }
        }
        else
        {
          // Reached when the argument comes from anything other than `LDC`, for example a local
          // variable load or the result of a method call.
          reportBug("Expected string constant i18n token, found: " + tokenPush, mg, ih[i]);
        }
      }
    }
  }

  private void bundleFailure(String msg, String bundleName, String className, String token,
      boolean level, MethodGen mg, InstructionHandle ih)
  {
    // Produces text such as `Level not found: com.x.LogResources Foo.start.level`.
    StringBuffer sb = new StringBuffer(msg).append(": ").append(bundleName).append(" ");
    if(level == true)
    {
      sb.append(getLevelToken(className, token));
    }
    else
    {
      sb.append(getMessageToken(className, token));
    }
    reportBug(sb.toString(), mg, ih);
  }

  private static String getClassNameToken(String enumeratedClassName)
  {
    // Example: `com.x.Outer$Inner` becomes `Outer`, so inner classes share the message keys of
    // their outer class.
    String className = enumeratedClassName.substring(enumeratedClassName.lastIndexOf(".") + 1);
    int inner = className.indexOf("$");
    if(inner != -1)
    {
      className = className.substring(0, inner);
    }
    return className;
  }

  private static String getLevelToken(String className, String token)
  {
    return className + "." + token + ".level";
  }

  private static String getMessageToken(String className, String token)
  {
    return className + "." + token;
  }

  private void testLdcToken(MethodGen mg, InstructionHandle ih, String token)
  {
    String className = getClassNameToken(mg.getClassName());
    String bundleName = mg.getClassName();
    // A class `com.x.Foo` uses bundle `com.x.LogResources`, and a class in the default package
    // uses `LogResources`. With token `start`, the keys checked are `Foo.start.level` and
    // `Foo.start`.
    bundleName = bundleName.substring(0, bundleName.lastIndexOf(".") + 1) +
        LOG_RESOURCES_PROP_FILE_BASE_NAME;
    ResourceBundle rb = mLogResources.get(bundleName);
    if(rb == null)
    {
      reportBug("Resource Bundle not found: " + bundleName, mg, ih);
    }
    else
    {
      try
      {
        // Each key is removed as used before the lookup, so a key that is present counts as used
        // even when its level value fails the checks.
        removeLogKey(bundleName, getLevelToken(className, token));
        String level = rb.getString(getLevelToken(className, token));
        if(level == null)
        {
          bundleFailure("Level is null", bundleName, className, token, true, mg, ih);
        }
        else if(LogLevel.valueOf(level) == null)
        {
          bundleFailure("Invalid level " + level, bundleName, className, token, true, mg, ih);
        }
      }
      catch(MissingResourceException e)
      {
        bundleFailure("Level not found", bundleName, className, token, true, mg, ih);
      }
      try
      {
        // The message key is checked on its own, so a missing level does not stop the message
        // check.
        removeLogKey(bundleName, getMessageToken(className, token));
        String msg = rb.getString(getMessageToken(className, token));
        if(msg == null)
        {
          bundleFailure("Message is null", bundleName, className, token, false, mg, ih);
        }
      }
      catch(MissingResourceException e)
      {
        bundleFailure("Message not found", bundleName, className, token, false, mg, ih);
      }
    }
  }

  private void removeLogKey(String bundleName, String key)
  {
    LogKey logKey = new LogKey(bundleName, key);
    mAllLogKeys.remove(logKey);
  }

  /**
   * A key in a log resource bundle. Unused log message resources are found by storing
   * all keys in a HashSet and removing each one as it is referenced.
   */
  private static final class LogKey
      implements Comparable<LogKey>
  {
    private final String mBundleName;
    private final String mKey;

    LogKey(String bundleName, String key)
    {
      mBundleName = bundleName;
      mKey = key;
    }

    public String toString()
    {
      return mBundleName + ": " + mKey;
    }

    public boolean equals(Object o)
    {
      if(o == this)
      {
        return true;
      }
      else if(o instanceof LogKey == false)
      {
        return false;
      }
      LogKey other = (LogKey)o;
      return mBundleName.equals(other.mBundleName) &&
          mKey.equals(other.mKey);
    }

    public int hashCode()
    {
      // XOR of the two string hashes keeps equal keys in the same bucket, which is what the
      // `HashSet` removal in `removeLogKey` depends on.
      return mBundleName.hashCode() ^
          mKey.hashCode();
    }

    // Comparable implementation
    public int compareTo(LogKey other)
    {
      if(other == this)
      {
        return 0;
      }
      // Orders first by bundle name, then by key within a bundle.
      int result = mBundleName.compareTo(other.mBundleName);
      if(result == 0)
      {
        result = mKey.compareTo(other.mKey);
      }
      return result;
    }
  }

  /**
   * Configuration class for FindLogMessageBugs. 
   */
  public static final class TestConfig
      extends FindBugsTestConfig
  {
    public static TestConfig load()
    {
      try
      {
        return (TestConfig)getConfigManager().getWrappedConfig("findbugs-log-messages", TestConfig.class);
      }
      catch(ConfigNotFoundException cnfe)
      {
        // A missing configuration is not an error, and callers treat null as "no native-only
        // messages and no custom loggers".
        return null;
      }
    }

    public TestConfig(Config config)
        throws InvalidValueException
    {
      super(config);
    }

    protected void validate()
        throws InvalidValueException
    {
      validateIsList("NativeOnlyMessages", String.class);
      // `CustomLoggers` is optional and is validated only when present, whereas
      // `NativeOnlyMessages` is always checked as a list of strings.
      if(mConfig.containsName("CustomLoggers") == true)
      {
        validateIsMap("CustomLoggers", String.class, List.class);
      }

      super.validate();
    }

    public List<String> getNativeOnlyMessages()
    {
      return mConfig.getList("NativeOnlyMessages");
    }

    public Map<String, List<String>> getCustomLoggers()
    {
      if(mConfig.containsName("CustomLoggers") == true)
      {
        return mConfig.getMapValue("CustomLoggers");
      }
      else
      {
        // Having no custom loggers leaves only the `LogCategory` entry in the logger map.
        return Collections.emptyMap();
      }
    }
  }
}
