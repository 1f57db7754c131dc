/*
 * Keeps name-to-bean registrations in a map guarded by the instance lock and answers JmxDataSource
 * queries from it. Names are added with registerMBean, which rejects duplicates; lookups by an
 * unknown name throw InstanceNotFoundException.
 */
package com.raldaro.common.management;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.ObjectName;
import javax.management.ReflectionException;

/**
 * A simple implementation of <code>JmxDataSource</code> that maintains
 * a registry of MBeans.
 *
 */
public class SimpleDataSource implements JmxDataSource
{
	private final Map<ObjectName, DynamicMBean> mBeans = new HashMap<ObjectName, DynamicMBean>();
	
	/** 
	 * {@inheritDoc}
	 */
	public synchronized Set<ObjectName> queryNames(ObjectName queryName)
	{
		// Returns a new set built under the lock, so callers can iterate it while registrations
		// continue.
		HashSet<ObjectName> result = new HashSet<ObjectName>();
		
		for (ObjectName actualName : mBeans.keySet())
			if (queryName.apply(actualName))
				result.add(actualName);
		
		return result;
	}
	
	/** 
	 * {@inheritDoc}
	 */
	public MBeanInfo getMBeanInfo(ObjectName name)
		throws InstanceNotFoundException, IntrospectionException, ReflectionException
	{
		// Only the map lookup holds the lock; the bean call itself runs unsynchronized.
		return getMBean(name).getMBeanInfo();
	}
	
	/** 
	 * {@inheritDoc}
	 */
	public Object getAttribute(ObjectName name, String attribute)
		throws MBeanException, AttributeNotFoundException, InstanceNotFoundException, ReflectionException
	{
		return getMBean(name).getAttribute(attribute);
	}
	
	public synchronized void registerMBean(ObjectName name, DynamicMBean bean)
		throws InstanceAlreadyExistsException
	{
		if (mBeans.containsKey(name))
			throw new InstanceAlreadyExistsException(name.toString());
		else
			mBeans.put(name, bean);
	}
	
	private synchronized DynamicMBean getMBean(ObjectName name)
		throws InstanceNotFoundException
	{
		DynamicMBean bean = mBeans.get(name);
		
		if (bean == null)
			throw new InstanceNotFoundException(name.toString());
		else
			return bean;
	}
}
