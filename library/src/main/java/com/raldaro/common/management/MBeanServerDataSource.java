/*
 * Adapts an MBeanServer to JmxDataSource by forwarding each call unchanged, so the collector can
 * read any bean registered with that server.
 */
package com.raldaro.common.management;

import java.util.Set;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.ReflectionException;

public class MBeanServerDataSource implements JmxDataSource
{
	private final MBeanServer mServer;
	
	public MBeanServerDataSource(MBeanServer server)
	{
		mServer = server;
	}
	
	public Set<ObjectName> queryNames(ObjectName pattern)
	{
		// A null QueryExp adds no filter beyond the name pattern itself.
		return mServer.queryNames(pattern, null);
	}
	
	public MBeanInfo getMBeanInfo(ObjectName objectName)
		throws ReflectionException, InstanceNotFoundException, IntrospectionException
	{
		return mServer.getMBeanInfo(objectName);
	}
	
	public Object getAttribute(ObjectName objectName, String attribute)
		throws ReflectionException, InstanceNotFoundException, MBeanException, AttributeNotFoundException
	{
		return mServer.getAttribute(objectName, attribute);
	}
}
