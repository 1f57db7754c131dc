/*
 * Forwards each call made on a one-interface dynamic proxy to the target's public method with the
 * same name and parameter types, so the target need not implement that interface. createProxy
 * builds the proxy with the target's class loader. invoke resolves and caches each mapping,
 * unwraps exceptions thrown by the target, and logs the mapping and call time at higher debug
 * levels.
 */
package com.raldaro.common.util;

import com.raldaro.common.log.LogCategory;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

public final class CallRedirector implements InvocationHandler
{
  private static final LogCategory CAT = LogCategory.getInstance(CallRedirector.callRedirectorClass != null ? CallRedirector.callRedirectorClass : (callRedirectorClass = CallRedirector.classForName("com.raldaro.common.util.CallRedirector")));

  public static Object createProxy(Class interfaceClass, Object target)
  {
    return Proxy.newProxyInstance(target.getClass().getClassLoader(),
      new Class[] { interfaceClass }, new CallRedirector(target));
  }

  private final Map mMethodMap = new HashMap();
  private final Object mTarget;
  private final Class mTargetClass;

  private CallRedirector(Object target)
  {
    mTarget = target;
    mTargetClass = mTarget.getClass();
  }

  public Object invoke(Object proxy, Method method, Object[] args)
    throws Throwable
  {
    Method m;
    synchronized (this)
    {
      // The lock makes the lookup and the insert into the cache one step, so two threads can't
      // both add a method on a first call.
      m = (Method)mMethodMap.get(method);
      if (m == null)
      {
        // getMethod sees only public methods; with no match, the proxy wraps the
        // NoSuchMethodException in UndeclaredThrowableException unless the interface method
        // declares it.
        m = mTargetClass.getMethod(method.getName(),
          method.getParameterTypes());
        mMethodMap.put(method, m);
      }
    }

    if (CAT.getDebugLevel() >= 3)
      CAT.debug2("CallRedirector: invoke: " + method + " -> " + m);

    long ts = 0;
    if (CAT.getDebugLevel() >= 2)
      ts = System.currentTimeMillis();

    Object res;
    try
    { res = m.invoke(mTarget, args); }
    catch (InvocationTargetException ex)
    { throw ex.getTargetException(); }
    
    if (CAT.getDebugLevel() >= 2)
    {
      ts = System.currentTimeMillis() - ts;
      CAT.debug2("CallRedirector: invoke: time: " + ts + ", method: " +
        method.getName());
    }

    return res;
  }

  static Class callRedirectorClass;

  static Class classForName(String className)
  {
    try
    { return Class.forName(className); }
    catch (ClassNotFoundException ex)
    { throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(ex); }
  }
}
