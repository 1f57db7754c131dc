/*
 * Reads attribute descriptions and values from whatever MBeans a JmxDataSource reports for a name
 * pattern and turns each readable attribute into a lazily evaluated Attribute. getAttributes asks
 * the source for matching names on every call, extracts the beans' own attributes, then appends
 * those of every Derivation whose source name matches. Composite attributes are flattened into
 * dotted leaf names, each backed by a chain of SourceNodes rooted at one AttributeSourceNode per
 * MBean attribute. That root caches the fetched value per timestamp, so all leaves of one
 * composite share a single fetch per timestamp.
 */
package com.raldaro.common.management;

import com.raldaro.common.log.LogCategory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.InvalidAttributeValueException;
import javax.management.JMException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeType;

/**
 * Provides a mechanism to query managed beans (MBeans) for their
 *  current attribute values.
 * <p>
 * Users of this class repeatedly call <code>getAttributes</code>
 *  with the same query string.  Each time, the collector will iterate
 *  over all MBeans that match the pattern, and include the attributes
 *  at that time.  The collector will automatically discover any new
 *  MBeans that are registered between calls, and will drop MBeans that
 *  are not currently registered.
 *
 */
public class JmxDataCollector
{
	/**
	 * Shared logger; error level records skipped beans and attributes, debug level two dumps each
	 * query's result.
	 */
	private static final LogCategory CAT = LogCategory.getInstance(JmxDataCollector.class);
	
	private final JmxDataSource mDataSource;
	/**
	 * Kept in insertion order; derived attributes are appended after the bean's own in this order.
	 */
	private final List<Derivation> mDerivations = new ArrayList<Derivation>();
	
	/**
     * Creates a <code>JmxDataCollector</code> with the specified <code>MBeanServer</code>.
     * @param server The <code>MBeanServer</code>, not <code>null</code>
     */
	public JmxDataCollector(MBeanServer server)
	{
		// Wraps a live server so all reads go through the same JmxDataSource path.
		this(new MBeanServerDataSource(server));
	}
	
	public JmxDataCollector(JmxDataSource dataSource) 
	{
		mDataSource = dataSource;
	}
	
	public void addDerivation(Derivation derivation)
	{
		mDerivations.add(derivation);
	}
	
	/**
     * Queries all attributes (including derived attributes) for the managed beans
     * matching the query string.
     * 
     * @param objectNameQuery The <code>ObjectName</code> query string, not <code>null</code>.
     * 
     * @return A <code>Map</code> of <code>List</code> of <code>Attribute</code>s by 
     * <code>ObjectName</code>.
     */
	public Map<ObjectName, List<Attribute>> getAttributes(String objectNameQuery)
	{
		Map<ObjectName, List<Attribute>> result = new HashMap<ObjectName, List<Attribute>>();
		
		try
		{
			// A malformed query string jumps to the outer catch, so the method returns an empty
			// map rather than throwing.
			ObjectName query = ObjectName.getInstance(objectNameQuery);

			for (ObjectName objectName : mDataSource.queryNames(query))
			{
				// Per-bean guard: any failure, including a bean unregistered between queryNames
				// and getMBeanInfo, drops only that bean while the others are still returned.
				try
				{
					// Get all attributes defined on the bean
					List<Attribute> attributes = extractAttributes(objectName);
					
					// Add all derived attributes
					for (Derivation derivation : mDerivations)
						if (derivation.getSourceMBeanName().apply(objectName))
							attributes.addAll(derivation.getDerivedAttributes(objectName));
					
					result.put(objectName, attributes);
				}
				catch (Exception e)
				{
					CAT.errorUnexpected("Unable to query MBean attributes", e);
				}
			}
		}
		catch (MalformedObjectNameException jme)
		{
			CAT.errorUnexpected("Invalid ObjectName provided", jme);
		}
		
		// Debug all the information
		if (CAT.getDebugLevel() >= 2)
		{
			StringBuilder sb = new StringBuilder("Attributes for query: ");
			sb.append(objectNameQuery);
			for (Map.Entry<ObjectName, List<Attribute>> entry : result.entrySet())
			{
				sb.append("\n\t");
				sb.append(entry.getKey());
				
				for (Attribute attr : entry.getValue())
				{
					sb.append("\n\t\t");
					sb.append(attr.getName());
					sb.append(": ");
					sb.append(attr.getType());
				}
			}
			CAT.debug2(sb.toString());
		}

		return result;
	}
	
	/**
	 * Builds one Attribute per readable simple attribute and one per leaf of each composite
	 * attribute; unreadable attributes and those whose type class cannot be loaded are skipped.
	 */
	private List<Attribute> extractAttributes(ObjectName objectName)
		throws JMException
	{
		// Get MBean info
		ArrayList<Attribute> result = new ArrayList<Attribute>();
		MBeanInfo info = mDataSource.getMBeanInfo(objectName);

		for (MBeanAttributeInfo attribute : info.getAttributes())
		{
			if (!attribute.isReadable())
			{
				CAT.debug("Ignoring non-readable MBean attribute; object name: " + objectName + ", attribute: " + attribute.getName());
				continue;
			}
			
			try
			{
				Class<?> attrType = getAttributeType(attribute.getType());
				String fullName = attribute.getName();
				// Each MBean attribute gets its own root node, which becomes the cache shared by
				// all leaves extracted from it.
				SourceNode parent = new AttributeSourceNode(null, objectName, fullName);
				if (CompositeData.class.isAssignableFrom(attrType))
				{
	        		// The composite's item names are only known from an actual value, so it is
	        		// read once now; if reading fails or the value is null, the whole attribute
	        		// contributes no leaves.
	        		try
	        		{
	        			Object value = mDataSource.getAttribute(objectName, attribute.getName());
	        			extractCompositeAttributes(result, parent, fullName, (CompositeData)value);
	        		}
	        		catch (Exception e)
	        		{
	        			CAT.debug("Ignoring CompositeData attribute; object name: " + objectName + ", attribute: " + attribute.getName(), e);
	        		}
				}
				else
				{
					extractSimpleAttribute(result, parent, fullName, attrType);
				}
			}
			catch (ClassNotFoundException e)
			{
				CAT.errorUnexpected("Unable to determine type for attribute: " + attribute.getName(), e);
			}
		}

		result.trimToSize();
		return result;
	}
	
	private void extractCompositeAttributes(List<Attribute> result, 
			                                SourceNode parent,
			                                String baseAttrName,
			                                CompositeData value)
		throws InvalidAttributeValueException
	{
		// Null composites, at the top or nested, simply add nothing.
		if (value == null)
		{
			return;
		}
		else 
		{
			CompositeType type = value.getCompositeType();
			for (String itemName : type.keySet())
			{
				// Leaf names join the path with dots: attribute Usage holding item used yields
				// Usage.used, and a nested composite under it adds another segment.
				String attrName = baseAttrName + "." + itemName;  
				SourceNode itemNode = new CompositeDataSourceNode(parent, itemName);
				try
				{
					Class<?> attrType = getAttributeType(type.getType(itemName).getClassName());
					
					if (CompositeData.class.isAssignableFrom(attrType))
					{
						// Nested composites recurse with the child node as parent, so reading a
						// deep leaf walks up to the single root fetch.
						extractCompositeAttributes(result, itemNode, attrName, (CompositeData)value.get(itemName));
					}
					else 
					{
						extractSimpleAttribute(result, itemNode, attrName, attrType);
					}
				}
				catch (ClassNotFoundException e)
				{
					CAT.errorUnexpected("Unable to determine type for attribute: " + attrName, e);
				}
			}
		}
	}
	
	private void extractSimpleAttribute(List<Attribute> result,
			                            SourceNode parent, 
			                            String fullName, 
			                            Class<?> attrType)
	{
		result.add(new SourceNodeAttribute(parent, fullName, attrType));
	}
	
	/**
	 * Class.forName cannot resolve primitive names such as int, so these are mapped to their
	 * wrapper classes, which is also the form in which JMX returns the values.
	 */
	private Class<?> getAttributeType(String typeName)
		throws ClassNotFoundException
	{
		// Check for primitive types
		if (byte.class.getName().equals(typeName))
			return Byte.class;
		if (short.class.getName().equals(typeName))
			return Short.class;
		if (int.class.getName().equals(typeName))
			return Integer.class;
		if (long.class.getName().equals(typeName))
			return Long.class;
		if (float.class.getName().equals(typeName))
			return Float.class;
		if (double.class.getName().equals(typeName))
			return Double.class;
		if (boolean.class.getName().equals(typeName))
			return Boolean.class;
		if (char.class.getName().equals(typeName))
			return Character.class;
		
		// Return class by name
		return Class.forName(typeName);
	}
	
	/* 
	 * An "object-oriented" structure to keep track of CompositeData attributes. 
	 */
	private abstract static class SourceNode
	{
		final SourceNode mParent;
		final String mName;
		
		SourceNode(SourceNode parent, String name)
		{
			mParent = parent;
			mName = name;
		}
		
		abstract ObjectName getObjectName(); 
		abstract Object getValue(long timestamp) throws JMException;
	}
	
	/**
	 * Inner rather than static so it can reach the collector's data source for the live read.
	 */
	private class AttributeSourceNode extends SourceNode
	{
		final ObjectName mBean;
		long mLastTimestamp = 0;
		Object mLastValue = null;
		
		AttributeSourceNode(SourceNode parent, ObjectName bean, String attribute)
		{
			super(parent, attribute);
			mBean = bean;
		}

		@Override
		ObjectName getObjectName()
		{
			return mBean;
		}

		@Override
		Object getValue(long timestamp) throws JMException
		{
			// Refetches when the caller's timestamp changes; the initial zero timestamp with a
			// null value forces the first read, and a null result is refetched on every call.
			if (timestamp != mLastTimestamp || mLastValue == null)
			{
				mLastValue = mDataSource.getAttribute(mBean, mName);
				mLastTimestamp = timestamp;
			}
			return mLastValue;
		}
	}
	
	/**
	 * Holds no value of its own; it selects one item from the parent's composite value.
	 */
	private static class CompositeDataSourceNode extends SourceNode
	{
		CompositeDataSourceNode(SourceNode parent, String name)
		{
			super(parent, name);
		}

		@Override
		ObjectName getObjectName()
		{
			return mParent.getObjectName();
		}

		@Override
		Object getValue(long timestamp) throws JMException
		{
			// For timestamp t this reuses the root's cached value, so reading Usage.used and
			// Usage.max with the same t performs one getAttribute.
			Object data = mParent.getValue(timestamp);
			return ((CompositeData)data).get(mName);
		}
	}
	
	/**
	 * The Attribute handed to callers; its name and type are fixed at extraction, while the value
	 * is resolved through the node chain on each read.
	 */
	private static class SourceNodeAttribute extends Attribute
	{
		final SourceNode mParent;
		final String mName;
		final Class<?> mType;
		
		SourceNodeAttribute(SourceNode parent, String name, Class<?> type)
		{
			mParent = parent;
			mName = name;
			mType = type;
		}
		
		@Override
		public String getName()
		{
			return mName;
		}

		@Override
		public Class<?> getType()
		{
			return mType;
		}

		@Override
		public Object getValue(long updateCount) throws JMException
		{
			// The update count serves as the cache key, so callers pass one count per collection
			// round to have all leaves of a composite read the same snapshot.
			return mParent.getValue(updateCount);
		}
	}
}
