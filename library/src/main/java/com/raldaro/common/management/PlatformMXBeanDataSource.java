/*
 * Builds, once per class loader, an in-memory SimpleDataSource holding the standard platform
 * management beans under their usual java.lang object names. Each bean is registered as a
 * DynamicMBean: beans that already are one are used directly, others are wrapped by the factory
 * chosen in the static block from the reported Java version number. Registration order matters
 * only in that a duplicate name aborts construction with a JMException.
 */
package com.raldaro.common.management;

import com.raldaro.common.util.SysInfo;

import java.lang.management.ClassLoadingMXBean;
import java.lang.management.CompilationMXBean;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryManagerMXBean;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import javax.management.DynamicMBean;
import javax.management.JMException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;
import javax.management.StandardMBean;

public class PlatformMXBeanDataSource
{
	/**
	 * Chosen once when the class initializes and used for every wrap in registerBean.
	 */
	private static MXBeanFactory MXBEAN_FACTORY;
	
	static
	{
		// At or above 16 the reflective factory is used, otherwise the plain StandardMBean
		// wrapper.
		if (SysInfo.getJavaVersionNumber() >= 16)
			MXBEAN_FACTORY = new Java6MXBeanFactory();
		else
			MXBEAN_FACTORY = new Java5MXBeanFactory();
	}
	
	private static JmxDataSource sInstance = null;
	
	/**
	 * Synchronized lazy creation: the first successful call builds the source and later calls
	 * reuse it; if creation throws, the field stays null and the next call tries again.
	 */
	public static synchronized JmxDataSource getInstance() throws JMException
	{
		if (sInstance == null)
			sInstance = createDataSource();
		
		return sInstance;
	}
	
	private PlatformMXBeanDataSource() {}

	private static JmxDataSource createDataSource() throws JMException
	{
		SimpleDataSource beans = new SimpleDataSource();
		
		registerBean(beans, "java.lang:type=ClassLoading", ClassLoadingMXBean.class, ManagementFactory.getClassLoadingMXBean());
		registerBean(beans, "java.lang:type=Compilation", CompilationMXBean.class, ManagementFactory.getCompilationMXBean());
		registerBean(beans, "java.lang:type=Memory", MemoryMXBean.class, ManagementFactory.getMemoryMXBean());
		registerBean(beans, "java.lang:type=OperatingSystem", OperatingSystemMXBean.class, ManagementFactory.getOperatingSystemMXBean());
		registerBean(beans, "java.lang:type=Runtime", RuntimeMXBean.class, ManagementFactory.getRuntimeMXBean());
		registerBean(beans, "java.lang:type=Threading", ThreadMXBean.class, ManagementFactory.getThreadMXBean());
		
		// Multi-instance beans get a name key per instance, for example java.lang:type=MemoryPool
		// plus ,name= and the pool's own name.
		for (GarbageCollectorMXBean obj : ManagementFactory.getGarbageCollectorMXBeans())
			registerBean(beans, "java.lang:type=GarbageCollector", obj.getName(), GarbageCollectorMXBean.class, obj);
		
		for (MemoryManagerMXBean obj : ManagementFactory.getMemoryManagerMXBeans())
			if (!(obj instanceof GarbageCollectorMXBean))
				registerBean(beans, "java.lang:type=MemoryManager", obj.getName(), MemoryManagerMXBean.class, obj);
		
		for (MemoryPoolMXBean obj : ManagementFactory.getMemoryPoolMXBeans())
			registerBean(beans, "java.lang:type=MemoryPool", obj.getName(), MemoryPoolMXBean.class, obj);
			
		return beans;
	}
	
	/**
	 * The name string is parsed here, so a malformed name fails registration with a JMException.
	 */
	private static <T> void registerBean(SimpleDataSource beans, 
			                             String objectName, 
			                             Class<T> intf, 
			                             T obj) 
		throws JMException
	{
		ObjectName on = ObjectName.getInstance(objectName);
		
		DynamicMBean bean;
		if (obj instanceof DynamicMBean)
			bean = (DynamicMBean)obj;
		else
			bean = MXBEAN_FACTORY.createMXBean(obj, intf);

		beans.registerMBean(on, bean);
	}
	
	private static <T> void registerBean(SimpleDataSource beans, 
			                             String objectName, 
			                             String instanceName, 
			                             Class<T> intf, 
			                             T obj) 
		throws JMException
	{
		registerBean(beans, objectName + ",name=" + instanceName, intf, obj);
	}
	
	private static abstract class MXBeanFactory
	{
		public abstract <T> DynamicMBean createMXBean(T obj, Class<T> intf)
			throws NotCompliantMBeanException;
	}
	
	private static class Java5MXBeanFactory extends MXBeanFactory
	{
		private Java5MXBeanFactory() {}
		
		@Override
		public <T> DynamicMBean createMXBean(T obj, Class<T> intf)
			throws NotCompliantMBeanException
		{
			return new StandardMBean(obj, intf);
		}
	}
	
	private static class Java6MXBeanFactory extends MXBeanFactory
	{
		private Java6MXBeanFactory() {}
		
		/**
		 * The three-argument StandardMBean constructor is looked up by reflection so this class
		 * has no direct link to it; passing true asks for MXBean behaviour.
		 */
		@Override
		public <T> DynamicMBean createMXBean(T obj, Class<T> intf)
			throws NotCompliantMBeanException
		{
			try
			{
				Constructor<StandardMBean> ctor = StandardMBean.class.getConstructor(Object.class, Class.class, boolean.class);

				return ctor.newInstance(obj, intf, true);
			}
			catch (InstantiationException e)
			{
				// Every reflective failure is rethrown as NotCompliantMBeanException with the
				// original as cause, so callers only see the declared exception.
				NotCompliantMBeanException ncme = new NotCompliantMBeanException();
				ncme.initCause(e);
				throw ncme;
			}
			catch (IllegalAccessException e)
			{
				NotCompliantMBeanException ncme = new NotCompliantMBeanException();
				ncme.initCause(e);
				throw ncme;
			}
			catch (InvocationTargetException e)
			{
				NotCompliantMBeanException ncme = new NotCompliantMBeanException();
				ncme.initCause(e);
				throw ncme;
			}
			catch (NoSuchMethodException e)
			{
				NotCompliantMBeanException ncme = new NotCompliantMBeanException();
				ncme.initCause(e);
				throw ncme;
			}
		}
	}
}
