/*
 * Looks up a JavaBeans property by name through Introspector and sets it by reflection, converting
 * a Number to the property's own number type first. getObjectPropertyType lets a caller learn the
 * type, as a wrapper class, before choosing a value. dumpBufferToLogTarget replays a list of held
 * messages to one target in list order.
 */
package com.raldaro.common.log;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;

/**
 * Helpers for configuring log targets and formatters through their JavaBeans properties.
 */
public final class LogUtil {

    private LogUtil() {
    }

    /**
     * @return the type of the named property, primitives as their wrapper classes, or null when
     *         the object has no such property
     */
    public static Class getObjectPropertyType(Object object, String propertyName) throws IntrospectionException {
        PropertyDescriptor descriptor = getPropertyDescriptor(object, propertyName);
        // An indexed property without plain accessors can report no type, so it counts as absent.
        if (descriptor == null || descriptor.getPropertyType() == null) {
            return null;
        }
        return toWrapper(descriptor.getPropertyType());
    }

    /**
     * Sets the named property; a Number is first converted to the property's number type.
     *
     * @return false when the object has no writable property of that name
     */
    public static boolean setObjectProperty(Object object, String propertyName, Object value) throws Exception {
        PropertyDescriptor descriptor = getPropertyDescriptor(object, propertyName);
        // A read-only property has no write method and is reported as not set.
        if (descriptor == null || descriptor.getWriteMethod() == null) {
            return false;
        }
        Method setter = descriptor.getWriteMethod();
        // Wrapping lets an int property match Integer.class in convertNumber.
        Class type = toWrapper(descriptor.getPropertyType());
        // Method.invoke widens but never narrows, so a Long 5 passed to an int setter would fail;
        // it becomes Integer 5 here.
        if (value instanceof Number) {
            value = convertNumber((Number) value, type);
        }
        // A value of the wrong non-numeric type, or an exception thrown by the setter, reaches the
        // caller from invoke.
        setter.invoke(object, new Object[] { value });
        return true;
    }

    /**
     * Logs the buffered messages to the target, oldest first.
     */
    public static void dumpBufferToLogTarget(List buffer, LogTarget target) {
        for (Iterator it = buffer.iterator(); it.hasNext();) {
            target.log((LogMessage) it.next());
        }
    }

    private static PropertyDescriptor getPropertyDescriptor(Object object, String propertyName)
            throws IntrospectionException {
        BeanInfo info = Introspector.getBeanInfo(object.getClass());
        PropertyDescriptor[] descriptors = info.getPropertyDescriptors();
        for (int i = 0; i < descriptors.length; i++) {
            // The match is exact and case-sensitive against Introspector's names, so
            // setLevelFieldWidth is found as levelFieldWidth.
            if (descriptors[i].getName().equals(propertyName)) {
                return descriptors[i];
            }
        }
        return null;
    }

    /**
     * Conversion truncates like a cast: 70000 becomes Short 4464, and 2.9 becomes Integer 2.
     */
    private static Object convertNumber(Number value, Class type) {
        if (type == Integer.class) {
            return new Integer(value.intValue());
        } else if (type == Long.class) {
            return new Long(value.longValue());
        } else if (type == Short.class) {
            return new Short(value.shortValue());
        } else if (type == Byte.class) {
            return new Byte(value.byteValue());
        } else if (type == Float.class) {
            return new Float(value.floatValue());
        } else if (type == Double.class) {
            return new Double(value.doubleValue());
        }
        // Values for non-numeric or other number types, such as BigDecimal, pass through
        // unchanged.
        return value;
    }

    private static Class toWrapper(Class type) {
        // Primitive types without a case here, such as void, fall through and are returned
        // unchanged.
        if (!type.isPrimitive()) {
            return type;
        } else if (type == Integer.TYPE) {
            return Integer.class;
        } else if (type == Long.TYPE) {
            return Long.class;
        } else if (type == Boolean.TYPE) {
            return Boolean.class;
        } else if (type == Short.TYPE) {
            return Short.class;
        } else if (type == Byte.TYPE) {
            return Byte.class;
        } else if (type == Float.TYPE) {
            return Float.class;
        } else if (type == Double.TYPE) {
            return Double.class;
        } else if (type == Character.TYPE) {
            return Character.class;
        }
        return type;
    }

}
