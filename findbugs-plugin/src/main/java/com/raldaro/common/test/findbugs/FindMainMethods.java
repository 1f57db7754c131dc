/*
 * Reports a class once for each method it declares that is named `main` and takes a single
 * `String[]` argument while returning void. Bugs are reported as each class is visited, so nothing
 * is left for `report`.
 */
package com.raldaro.common.test.findbugs;

import edu.umd.cs.findbugs.BugInstance;
import edu.umd.cs.findbugs.BugReporter;
import edu.umd.cs.findbugs.Detector;
import edu.umd.cs.findbugs.ba.ClassContext;

import org.apache.bcel.classfile.JavaClass;
import org.apache.bcel.classfile.Method;

/**
 * Reports classes that declare a main() method.
 */
public class FindMainMethods
    implements Detector
{
  private final BugReporter mReporter;

  public FindMainMethods(BugReporter bugReporter)
  {
    mReporter = bugReporter;
  }

  private void reportBug(ClassContext curClass)
  {
    BugInstance bug = new BugInstance(this, "QSFT_MAIN_METHOD", 1);
    bug.addClass(curClass.getJavaClass());
    mReporter.reportBug(bug);
  }

  /**
   * @param ctx The class being visited.
   */
  public void visitClassContext(ClassContext ctx)
  {
    JavaClass classRep = ctx.getJavaClass();
    Method[] methods = classRep.getMethods();
    for(int i = 0; i < methods.length; i++)
    {
      // Only the name and the exact descriptor are compared, so the check ignores whether the
      // method is static or public.
      if("main".equals(methods[i].getName()) &&
          "([Ljava/lang/String;)V".equals(methods[i].getSignature()))
      {
        reportBug(ctx);
      }
    }
  }

  /**
   * Nothing is collected between visits, so there is nothing to report at the end.
   */
  public void report()
  {
  }
}
