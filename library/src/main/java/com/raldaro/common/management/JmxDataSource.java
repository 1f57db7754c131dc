/*
 * Abstracts the three read operations the collector needs, listing names matching a pattern,
 * describing a bean and reading one attribute, so either a live MBeanServer or an in-memory
 * registry can back collection.
 */
package com.raldaro.common.management;

import java.util.Set;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.ObjectName;
import javax.management.ReflectionException;

public interface JmxDataSource
{
	Set<ObjectName> queryNames(ObjectName name);
	
	MBeanInfo getMBeanInfo(ObjectName objectName)
		throws ReflectionException, InstanceNotFoundException, IntrospectionException;
	
	Object getAttribute(ObjectName objectName, String attribute)
		throws ReflectionException, InstanceNotFoundException, MBeanException, AttributeNotFoundException;
}
