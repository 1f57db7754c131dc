package com.raldaro.common.management;

import javax.management.JMException;

/**
 * Abstract base class for implementations of attributes presented via a
 * management interface. Provide access to clients via the getValue method.
 * The underlying implementation of the attribute is hidden from the clients.
 * This device allows subclasses of an Attribute to return a dynamic value or
 * even generate a value on the fly -- the caller is ignorant to this implementation.
 */
public abstract class Attribute {
	/**
	 * Accessor for the name of this attribute, constant for this attribute
	 * value forever.
	 * @return name symbolic name of this attribute.
	 */
	public abstract String getName();
	/**
	 * Accessor for the return type of this attribute, constant for this attribute
	 * value forever. Returns the class type with the type exposed as a wrapper 
	 * type. i.e. Integer.class not Integer.TYPE
	 * @return class symbolic type of this attribute.
	 */
	public abstract Class<?> getType();
	/**
	 * Fetch value of this Attribute, which may be null if undefined.
	 * The passed update count is used to coordinate multiple attributes
	 * on the same data source.
	 * @return  Object value for the attribute, which may be null if undefined.
	 */
	public abstract Object getValue(long updateCount) throws JMException;
}
