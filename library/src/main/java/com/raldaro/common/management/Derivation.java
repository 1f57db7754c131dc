package com.raldaro.common.management;

import java.util.List;

import javax.management.JMException;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

/**
 * Base abstract class for implementing synthetic attributes or Derivation. A
 * Derivation is an object that computes a set of one or more other attributes
 * based on some formula that uses the attributes as inputs.
 */
public abstract class Derivation {
	/**
	 * Constructor for the Derivation object. Constructs a derivation defined
	 * for the given source MBean named by the passed in String. An
	 * IllegalArgumentException is thrown if the String does not parse to a
	 * valid ObjectName.
	 * 
	 * @param objectName
	 *            the String name of the MBean to derive synthetic attributes
	 *            for.
	 * @throws IllegalArgumentException
	 *             if the String argument parses to an illegal ObjectName.
	 */
	protected Derivation(String objectName) {
		try {
			mObjectName = ObjectName.getInstance(objectName);
		} catch (MalformedObjectNameException mone) {
			// The checked exception is turned into an unchecked one, keeping it as the cause.
			throw new IllegalArgumentException(mone);
		}
	}

	/**
	 * Constructor for the Derivation object. Constructs a derivation defined
	 * for the given source MBean designated.
	 * 
	 * @param objectName
	 *            the ObjectName of the MBean to derive synthetic attributes
	 *            for.
	 */
	protected Derivation(ObjectName objectName) {
		mObjectName = objectName;
	}

	/**
	 * Accessor for the name of the MBean the derivation is defined for.
	 * 
	 * @return the object name of the derivations source MBean.
	 */
	public final ObjectName getSourceMBeanName() {
		return mObjectName;
	}

	/**
	 * Computes the derived (void side effect) "synthetic" attributes. This is
	 * the place where all the work is done
	 * 
	 * @param objName
	 *            the MBean that the derivation is for.
	 * @return a list of all the derived synthetic attributes the derivation
	 *         provides based on the targeted MBeans source information. The
	 *         same order of attributes should be provided when this method is
	 *         called each time &mdash; that order should be deterministic.
	 */
	public abstract List<Attribute> getDerivedAttributes(ObjectName objName);

	/** Prefix used before every synthetic attribute. */
	private static final String SYNTHETIC_ATTRIBUTE_PREFIX = "$performasure.";
	/** Source MBean this deriviation targets */
	private final ObjectName mObjectName;

	/**
	 * Data source interface exposed directly to subclasses of Derivation. This
	 * is designed to allow a synthetic attribute sharing computation efforts
	 * with other derived attributes in a consistent manner. The values are
	 * recomputed only when the update count changes, once for all the
	 * Attributes which share the DataSource.
	 */
	protected static abstract class DataSource {
		/**
		 * Accessor for data source's one of potentially many values.
		 * 
		 * @param updateCount
		 *            sequence number of updates for this data source.
		 * @param index
		 *            across the board value index for accessing Attribute's data.
		 * @return an Object holding value specified by <I>index</I>.
		 */
		// final so that subclasses don't override
		protected final Object getValue(long updateCount, int index) {
			// Values are recomputed once per new update count and shared by every attribute on
			// this source. The null check is needed because mLastUpdate starts at 0, so a first
			// call with count 0 would otherwise return nothing.
			if (mLastUpdate != updateCount || mValues == null) {
				mValues = getValues();
				mLastUpdate = updateCount;
			}
			// The index must be within the array returned by getValues, or this throws
			// ArrayIndexOutOfBoundsException.
			return mValues[index];
		}

		/**
		 * Called to get the values for the derived attribute. The order for the
		 * array of Objects returned is defined by the DataSource for given
		 * derivation.
		 * 
		 * @return An array of Objects holding the derived values for a series
		 *         of Attributes.
		 */
		protected abstract Object[] getValues();

		/**
		 * The update count last used for retrieval of the values.
		 */
		private long mLastUpdate = 0L;
		/**
		 * Anchor to the last retrieval to the values of the attributes sharing
		 * a data source.
		 */
		private Object[] mValues;
	}

	/**
	 * Base attribute for simple attributes exposed by a Derivation. This
	 * attribute is tagged with the "special" prefix to indicate that it is a
	 * synthetic attribute not provided by the original source mbean.
	 */
	private static abstract class AbstractAttribute extends Attribute {
		/**
		 * Constructor for the abstract attribute, takes the name of the
		 * attribute and a type (Class) of the attribute's value.
		 * 
		 * @param name
		 *            the name of the synthetic attribute calculated by the
		 *            derivation.
		 */
		protected AbstractAttribute(String name, Class<?> type) {
			// Every synthetic name is prefixed. For example, "DeadlockInfo.ThreadCount" is stored
			// as "$performasure.DeadlockInfo.ThreadCount".
			mName = SYNTHETIC_ATTRIBUTE_PREFIX + name;
			mType = type;

		}

		/**
		 * Accessor of the name of this derived attribute.
		 * 
		 * @return the name of this attribute, is a priori, immutable.
		 */
		public final String getName() {
			return mName;
		}

		/**
		 * Return the type of this Attribute.
		 * @return the class of the Attribute value
		 */
		public final Class<?> getType() {
			return mType;
		}

		/**
		 * The name of this attribute.
		 */
		private final String mName;
		private final Class<?> mType;
	}

	/**
	 * A data source attribute that takes advantage of a common data source and
	 * lookup to distribute the attribute calculation. This attribute will use
	 * the values returned by a data source for each attribute. Each data source
	 * attribute will be found at a different index of the values given by the
	 * DataSource's getValues method.
	 */
	protected static class DataSourceAttribute extends AbstractAttribute {
		/**
		 * Constructor for a dynamic data source Attribute.
		 * 
		 * @param name
		 *            the synthetic attribute calculated by the derivation.
		 * @param dataSource
		 *            the source of the current value for the synthetic
		 *            attribute.
		 * @param index
		 *            the index within the data source values which will supply
		 *            the given attributes value.
		 */
		protected DataSourceAttribute(String name, Class<?> type,
				DataSource dataSource, int index) {
			super(name, type);
			mDataSource = dataSource;
			mIndex = index;
		}

		/**
		 * Calculates the current value for the data source attribute.
		 * 
		 * {@inheritDoc}
		 */
		public Object getValue(long updateCount) throws JMException {
			// Attributes on the same source read one snapshot for a given update count, so their
			// values are consistent with each other.
			return mDataSource.getValue(updateCount, mIndex);
		}

		/**
		 * Data source for the attribute of this derivation.
		 */
		private final DataSource mDataSource;
		/**
		 * Index into data source values where the values resides
		 */
		private final int mIndex;
	}

	/**
	 * A static "dynamic" synthetic attribute is an attribute whose value will
	 * never change. That being set at construction. A static attribute holds
	 * onto the value of the attribute calculated at construction. It then
	 * supports the attribute call method which simply returns the value retain
	 * for the life of this synthetic Attribute.
	 */
	protected static class StaticAttribute extends AbstractAttribute {
		/**
		 * Constructor for an Attribute whose value never changes over the life
		 * of the attribute.
		 * 
		 * @param name
		 *            The constant name of the attribute being generated.
		 * @param value
		 *            The never changing value of the attribute.
		 */
		protected StaticAttribute(String name, Class<?> type, Object value) {
			super(name, type);
			mValue = value;
		}

		/**
		 * Calculates the current value for the static attribute.
		 * 
		 * {@inheritDoc}
		 */
		public Object getValue(long updateCount) throws JMException {
			// The update count is ignored, and the value from construction is returned.
			return mValue;
		}

		/**
		 * The value of the static attribute, calculated and ready.
		 */
		private final Object mValue;
	}
}
