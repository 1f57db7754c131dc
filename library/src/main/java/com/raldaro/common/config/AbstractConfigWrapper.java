package com.raldaro.common.config;

import com.raldaro.common.log.LogCategory;
import com.raldaro.common.unit.Unit;
import com.raldaro.common.util.StringUtil;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Base class for typed views over a Config. Subclasses call the validate* methods for every entry
 * they read. validate() then reports whatever was not covered, so those calls must come before it
 * runs, or every entry is reported as unknown.
 */
public abstract class AbstractConfigWrapper {
	private final static LogCategory CAT = LogCategory.getInstance(AbstractConfigWrapper.class);

	/**
	 * Global to all wrappers in the JVM, not per instance.
	 */
	private static boolean sFailOnUnknownEntries = false;
	
	// When enabled, unknown configuration entries cause an exception instead
	// of only being logged.
	public static void setFailOnUnknownEntries(boolean failOnUnknownEntries) {
		sFailOnUnknownEntries = failOnUnknownEntries;
	}
	
	/** The wrapped configuration. */ 
	protected final Config mConfig;
	
	/**
	 * Entry names accessed by this config wrapper class.  This is used to 
	 * programatically validate that no extra entries exist in configurations
	 * parsed by content handlers.  No need to access this from subclasses --
	 * this logic is performed by each of the validate* methods automagically.
	 */
	private final Set mValidatedEntries;
	
	/**
	 * The wrapper holds the Config it is given and does not copy it.
	 */
	protected AbstractConfigWrapper(Config config) {
		mConfig = config;

		// Implementor note: this set must be case insensitive
		mValidatedEntries = new TreeSet(String.CASE_INSENSITIVE_ORDER);
	}
	
	public final Config getWrappedConfig() {
		return mConfig;
	}

	/**
	 * Subclasses that override this should validate their own entries first and then call this, so
	 * the unknown-entry check runs last.
	 */
	protected void validate() throws InvalidValueException {
		// Reports any entries which were not covered by the validate* methods.
		validateUnknownEntries();
	}
	
	/**
	 * Checks the type of the value of the named entry.
	 */
	protected final void validateValueType(String name, Class type) throws InvalidValueException {
		Object value = mConfig.getObjectValue(name, type);
		
		// The entry is registered only after this check passes, so an entry of the wrong type is
		// never marked as validated.
		if(!type.isInstance(value)) {
			String expectedStr = type.getName();
			String foundStr = value.getClass().getName();
			expectedStr = StringUtil.stripPackage(expectedStr);
			foundStr = StringUtil.stripPackage(foundStr);
			throw new InvalidValueException("wrongType", new Object[] { name, expectedStr, foundStr });
		}

		// Register the validated entry so that at the end, we can figure out
		// if the file contains any names not used by this AbstractConfigWrapper.
		mConfig.addValidatedType(name, type);
		// The case-insensitive set means a name validated in any letter case also covers entries
		// spelled in another case.
		mValidatedEntries.add(name);
	}
	
	/**
	 * Checks that the named entry contains a String.
	 */
	protected final void validateIsString(String name) throws InvalidValueException {
		validateValueType(name, String.class);
	}

	/** 
	 * Checks that the named string entry contains one of the acceptable values. 
	 */
	protected final void validateIsString(String name, String[] acceptableValues)
		throws InvalidValueException
	{
		validateValueType(name, String.class);
		validateString(name, mConfig.getStringValue(name), acceptableValues);
	}

	/** 
	 * Checks that the named list contains String values, each of which contains
	 * one of the acceptable values. 
	 */
	protected final void validateIsStringList(String name, String[] acceptableValues)
		throws InvalidValueException
	{
		validateIsList(name, String.class);
		Iterator it = mConfig.getList(name).iterator();
		while(it.hasNext()) {
			// The cast holds because validateIsList has already required every element to be a
			// String.
			validateString(name, (String)it.next(), acceptableValues);
		}
	}

	private void validateString(String name, String value, String[] acceptableValues) 
		throws InvalidValueException
	{
		// Matching is case-sensitive, unlike entry names. An empty acceptableValues array rejects
		// every value.
		for(int i=0; i<acceptableValues.length; i++) {
			String acceptableValue = acceptableValues[i];
			if(value.equals(acceptableValue)) {
				// Value matches this acceptable value
				return;
			}
		}
		
		// The message lists the choices joined with commas, for example "on,off".
		throw new InvalidValueException("unacceptableValue", 
			new Object[] { name, StringUtil.joinArray(acceptableValues, ","), value });
	}

	/**
	 * Checks that the named entry contains a number.
	 */
	protected final void validateIsNumber(String name) throws InvalidValueException {
		validateValueType(name, Number.class);
	}

	/**
	 * Checks that the named entry contains a boolean.
	 */
	protected final void validateIsBoolean(String name) throws InvalidValueException {
		validateValueType(name, Boolean.class);
	}
	
	/**
	 * Checks that the named entry contains a ClassList.
	 */
	protected final void validateIsClassList(String name) throws InvalidValueException {
		validateValueType(name, com.raldaro.common.util.ClassList.class);
	}
	
	/**
	 * Checks that the named entry contains a MethodList.
	 */
	protected final void validateIsMethodList(String name) throws InvalidValueException {
		validateValueType(name, com.raldaro.common.util.MethodList.class);
	}
	
	/**
	 * Checks that the named entry contains a List.
	 * @param valueType the expected type of the value of each element
	 */
	protected final void validateIsList(String name, Class valueType) throws InvalidValueException {
		validateIsList(name, new Class[] { valueType });
	}
	
	/**
	 * Checks that the named entry contains a List of 2-element Lists,
	 * the comprising elements being of type type1 and type2, respectively.
	 */
	protected final void validateIsListOfPairs(String name, Class type1, Class type2)
		throws InvalidValueException
	{
		validateValueType(name, List.class);
		List list = mConfig.getList(name);
		
		Iterator it = list.iterator();
		while(it.hasNext()) {
			// Check that the element is a List
			Object lst = it.next();
			if(!(lst instanceof List)) {
				String foundStr = lst.getClass().getName();
				foundStr = StringUtil.stripPackage(foundStr);
				throw new InvalidValueException("wrongListValueType", new Object[] { name, "List", foundStr });
			}
			
			// Check that the List has length 2
			List l = (List)lst;
			// Each element must be exactly a pair; a 3-element list is reported as a "3-element
			// List".
			if(l.size() != 2) {
				throw new InvalidValueException("wrongListValueType",
					new Object[] { name, "2-element List", l.size() + "-element List" });
			}
			
			// Check the type of each element of the pair
			Object elt1 = l.get(0);
			Object elt2 = l.get(1);
			if(!type1.isInstance(elt1) || !type2.isInstance(elt2)) {
				String type1Str = type1.getName();
				String type2Str = type2.getName();
				String elt1Str = elt1.getClass().getName();
				String elt2Str = elt2.getClass().getName();
				type1Str = StringUtil.stripPackage(type1Str);
				type2Str = StringUtil.stripPackage(type2Str);
				elt1Str = StringUtil.stripPackage(elt1Str);
				elt2Str = StringUtil.stripPackage(elt2Str);
				throw new InvalidValueException("wrongListValueType", new Object[] { name,
					type1Str + "-" + type2Str + " pair",
					elt1Str + "-" + elt2Str + " pair" });
			}
		}
	}

	/**
	 * Checks that the named entry contains a List.
	 * @param valueTypes the expected type(s) of the value of each element
	 */
	protected final void validateIsList(String name, Class[] valueTypes) throws InvalidValueException {
		validateValueType(name, List.class);
		List list = mConfig.getList(name);
		validateList(name, list, valueTypes);
	}

	/**
	 * Checks that the given List contains objects of one of the given valueTypes.
	 * Used internally by methods such as validateIsList().
	 */
	protected final void validateList(String name, List list, Class[] valueTypes) throws InvalidValueException {
		// An empty list passes. An empty valueTypes array rejects every element, unlike
		// validateMap, which accepts everything in that case.
		Iterator it = list.iterator();
		while(it.hasNext()) {
			Object value = it.next();
			boolean valueTypeMatches = false;
			for(int i=0; i<valueTypes.length; i++) {
				Class valueType = valueTypes[i];
				if(valueType.isInstance(value)) {
					valueTypeMatches = true;
					break;
				}
			}
			if(!valueTypeMatches) {
				String expectedStr = typesToString(valueTypes);
				String foundStr = value.getClass().getName();
				foundStr = StringUtil.stripPackage(foundStr);
				throw new InvalidValueException("wrongListValueType", new Object[] { name, expectedStr, foundStr });
			}
		}
	}
	
	/**
	 * Checks that the named entry contains a Map.
	 * @param keyType the expected type of the key of each element
	 * @param valueType the expected type of the value of each element
	 */
	protected final void validateIsMap(String name, Class keyType, Class valueType) 
		throws InvalidValueException
	{
		validateIsMap(name, new Class[] { keyType }, new Class[] { valueType });
	}

	/**
	 * Checks that the named entry contains a Map.
	 * @param keyTypes the expected types of the key of each element
	 * @param valueTypes the expected type of the value of each element
	 */
	protected final void validateIsMap(String name, Class[] keyTypes, Class[] valueTypes) 
		throws InvalidValueException
	{
		validateValueType(name, Map.class);
		Map map = mConfig.getMapValue(name);
		validateMap(name, map, keyTypes, valueTypes);
	}

	/**
	 * Checks that the named value is a Map having values which are
	 * Lists containing items of the noted type.
	 * @param keyTypes Expected types of keys
	 * @param valueTypes Expected types of items in the Map's values (expected to be Lists)
	 */
	protected final void validateIsMapOfLists(String name, Class[] keyTypes, Class[] valueTypes) 
		throws InvalidValueException
	{
		// Validate the outer map
		validateValueType(name, Map.class);
		Map map = mConfig.getMapValue(name);
		// The outer map's values must be checked as Lists first, so that the cast to List below
		// cannot fail.
		validateMap(name, map, keyTypes, new Class[] { List.class });

		// Now validate all of the inner lists
		Iterator it = map.entrySet().iterator();
		while(it.hasNext()) {
			Map.Entry entry = (Map.Entry)it.next();
			// Errors in an inner list are reported under the key path, for example "handlers.http"
			// for key "http" under entry "handlers".
			String subName = name + "." + entry.getKey();
			List list = (List)entry.getValue();
			validateList(subName, list, valueTypes);
		}
	}

	/**
	 * Checks that the named value is a Map having values which are Lists
	 * containing Strings, each of which contains one of the given acceptable values.
	 */
	protected final void validateIsMapOfStringLists(String name, Class[] keyTypes, 
		String[] acceptableValues) throws InvalidValueException
	{
		// Validate the outer map
		validateValueType(name, Map.class);
		Map map = mConfig.getMapValue(name);
		// Values are checked as Lists before the cast below, and the inner elements are checked as
		// Strings before each String cast.
		validateMap(name, map, keyTypes, new Class[] { List.class });

		// Now validate all of the inner lists
		Iterator it = map.entrySet().iterator();
		while(it.hasNext()) {
			Map.Entry entry = (Map.Entry)it.next();
			String subName = name + "." + entry.getKey();
			List list = (List)entry.getValue();

			// Validate the inner list
			validateList(subName, list, new Class[] { String.class });
			
			// Validate each of the values
			Iterator strIt = list.iterator();
			while(strIt.hasNext()) {
				validateString(subName, (String)strIt.next(), acceptableValues);
			}
		}
	}

	/**
	 * Checks that the named value is a Map having keys of one of keyTypes
	 * and values which are Maps containing keys of one of interiorKeyTypes 
	 * and values of one of valueTypes.
	 * @param keyTypes Expected types of outer-Map key objects
	 * @param interiorKeyTypes Expected types of outer-Map value objects' key objects (expected to be Maps) 
	 * @param valueTypes Expected types of inner-most values
	 */
	protected final void validateIsMapOfMaps(String name, Class[] keyTypes,
		Class[] interiorKeyTypes, Class[] valueTypes) throws InvalidValueException
	{
		validateValueType(name, Map.class);
		Map map = mConfig.getMapValue(name);
		// Outer values are confirmed to be Maps before they are cast below.
		validateMap(name, map, keyTypes, new Class[] { Map.class });
		Iterator it = map.entrySet().iterator();
		while(it.hasNext()) {
			Map.Entry entry = (Map.Entry)it.next();
			String subName = name + "." + entry.getKey();
			Map rarelyUsedCoverageArgGargleBlargle = (Map)entry.getValue();
			validateMap(subName, rarelyUsedCoverageArgGargleBlargle, interiorKeyTypes, valueTypes);
		}
	}

	/**
	 * Checks that the given Map maps keys of one of keyTypes to values of one of valueTypes.
	 */
	private void validateMap(String name, Map map, Class[] keyTypes, Class[] valueTypes) 
		throws InvalidValueException
	{
		Set entries = map.entrySet();
		Iterator it = entries.iterator();
		while(it.hasNext()) {
			Map.Entry entry = (Map.Entry)it.next();
			Object key = entry.getKey();
			Object value = entry.getValue();

			// Validate key type
			Class keyType = null;
			for(int i=0; i<keyTypes.length; i++) {
				keyType = keyTypes[i];
				if(keyType.isInstance(key)) {
					break;
				}
			}
			
			// When keyTypes is empty the loop never runs and keyType stays null, so any key is
			// accepted; otherwise keyType is left at the last type tried, and failing that one
			// means no type matched.
			if(keyType != null && !keyType.isInstance(key)) {
				String expected = typesToString(keyTypes);
				String found = key.getClass().getName();
				expected = StringUtil.stripPackage(expected);
				found = StringUtil.stripPackage(found);
				throw new InvalidValueException("wrongMapKeyType", new Object[] { name, key, expected, found });
			}

			// Validate value type
			Class valueType = null;
			for(int i=0; i<valueTypes.length; i++) {
				valueType = valueTypes[i];
				if(valueType.isInstance(value)) {
					break;
				}

				// Allow Units to be represented as Strings in a Map
				if(valueType == Unit.class && value instanceof String) {
					value = Unit.getUnit((String)value);
					break;
				}
			}

			// As with keys, an empty valueTypes array accepts every value.
			if(valueType != null && !valueType.isInstance(value)) {
				String expected = typesToString(valueTypes);
				String found = value.getClass().getName();
				expected = StringUtil.stripPackage(expected);
				found = StringUtil.stripPackage(found);
				throw new InvalidValueException("wrongMapValueType", new Object[] { name, key, expected, found });
			}
		}
	}

	/**
	 * Checks that the named entry contains a Regexp.
	 */
	protected final void validateIsRegexp(String name) throws InvalidValueException {
		validateValueType(name, com.raldaro.common.util.regexp.Regexp.class);
	}
	
	/**
	 * Checks that the named entry contains a valid com.raldaro.common.unit.Unit.
	 */
	protected final void validateIsUnit(String name) throws InvalidValueException {
		// This also registers the entry as a String, so a Unit entry must be written as a
		// non-empty String.
		validateStringNotEmpty(name);
		// getUnitValue throws IllegalArgumentException when the String names no known Unit.
		try {
			mConfig.getUnitValue(name);
		} catch(IllegalArgumentException e) {
			throw new InvalidValueException("unknownUnit", new Object[] { name, mConfig.getStringValue(name) });
		}
	}

	/**
	 * Checks that each entry whose name starts with prefix contains a valid Unit.
	 * @param prefix The entry name prefix
	 */
	protected final void validateSubsetAreUnits(String prefix) throws InvalidValueException {
		// With no matching names nothing is checked and nothing fails; every matched name is
		// registered as validated. The same holds for the other validateSubset* methods.
		Set names = mConfig.getNamesStartingWith(prefix);
		Iterator it = names.iterator();
		while(it.hasNext()) {
			String name = (String)it.next();
			validateIsUnit(name);
		}		
	}

	/**
	 * Validates the entries whose names start with a given prefix to see that
	 * each of their values are between lowestAllowed and highestAllowed, inclusive.
	 * @param prefix The entry name prefix
	 * @param lowestAllowed The lowest value which this method should consider to be valid
	 * @param highestAllowed The highest value which this method should consider to be valid
	 */
	protected final void validateSubsetIntRange(String prefix, int lowestAllowed, int highestAllowed)
		throws InvalidValueException
	{
		Set names = mConfig.getNamesStartingWith(prefix);
		Iterator it = names.iterator();
		while(it.hasNext()) {
			String name = (String)it.next();
			validateIntRange(name, lowestAllowed, highestAllowed);
		}		
	}	

	/**
	 * Validates the entries whose names start with a given prefix to see that
	 * each of their values are between lowestAllowed and highestAllowed, inclusive.
	 * @param prefix The entry name prefix
	 * @param lowestAllowed The lowest value which this method should consider to be valid
	 * @param highestAllowed The highest value which this method should consider to be valid
	 */
	protected final void validateSubsetLongRange(String prefix, long lowestAllowed, long highestAllowed)
		throws InvalidValueException
	{
		Set names = mConfig.getNamesStartingWith(prefix);
		Iterator it = names.iterator();
		while(it.hasNext()) {
			String name = (String)it.next();
			validateLongRange(name, lowestAllowed, highestAllowed);
		}		
	}	

	/**
	 * Checks that each entry whose name starts with prefix contains a ClassList.
	 * @param prefix The entry name prefix
	 */
	protected final void validateSubsetAreClassLists(String prefix) throws InvalidValueException
	{
		Set names = mConfig.getNamesStartingWith(prefix);
		Iterator it = names.iterator();
		while(it.hasNext()) {
			String name = (String)it.next();
			validateIsClassList(name);
		}		
	}

	/**
	 * Checks that each entry whose name starts with prefix contains a MethodList.
	 * @param prefix The entry name prefix
	 */
	protected final void validateSubsetAreMethodLists(String prefix) throws InvalidValueException
	{
		Set names = mConfig.getNamesStartingWith(prefix);
		Iterator it = names.iterator();
		while(it.hasNext()) {
			String name = (String)it.next();
			validateIsMethodList(name);
		}		
	}

	/**
	 * Checks that each entry whose name starts with prefix contains a List
	 * of elements of type valueType.
	 * @param prefix The entry name prefix
	 */
	protected final void validateSubsetAreLists(String prefix, Class valueType)
		throws InvalidValueException
	{
		Set names = mConfig.getNamesStartingWith(prefix);
		Iterator it = names.iterator();
		while(it.hasNext()) {
			String name = (String)it.next();
			validateIsList(name, valueType);
		}		
	}

	/**
	 * Validates the entries whose names start with a given prefix to see that
	 * each of them is a map of keys keyType to values valueType.
	 */
	protected void validateSubsetAreMaps(String prefix, Class keyType, Class valueType)
		throws InvalidValueException
	{
		Set names = mConfig.getNamesStartingWith(prefix);
		Iterator it = names.iterator();
		while(it.hasNext()) {
			String name = (String)it.next();
			validateIsMap(name, keyType, valueType);
		}		
	}

	/**
	 * Validates the entries whose names start with a given prefix to see that
	 * each of them is a map of keys having a type from set keyTypes to values 
	 * having a type from valueTypes.
	 */
	protected void validateSubsetAreMaps(String prefix, Class[] keyTypes, Class[] valueTypes)
		throws InvalidValueException
	{
		Set names = mConfig.getNamesStartingWith(prefix);
		Iterator it = names.iterator();
		while(it.hasNext()) {
			String name = (String)it.next();
			validateIsMap(name, keyTypes, valueTypes);
		}		
	}

	/**
	 * Checks that each entry whose name starts with <code>prefix</code>
	 * contains a non-empty String.
	 * @param prefix The entry name prefix
	 */
	protected final void validateSubsetStringsNotEmpty(String prefix)
		throws InvalidValueException
	{
		Set names = mConfig.getNamesStartingWith(prefix);
		Iterator it = names.iterator();
		while(it.hasNext()) {
			String name = (String)it.next();
			validateStringNotEmpty(name);
		}
	}

	/**
	 * Checks that value in the configuration under the given name contains a non-empty String.
	 */
	protected final void validateStringNotEmpty(String name)
		throws InvalidValueException
	{
		validateIsString(name);
		String value = mConfig.getStringValue(name);
		if(value.length() == 0) {
			throw new InvalidValueException("emptyString", name);
		}
	}	

	/**
	 * Checks that value in the configuration under the given name contains a non-empty List.
	 */
	protected final void validateListNotEmpty(String name, Class valueType)
		throws InvalidValueException
	{
		validateIsList(name, valueType);
		List value = mConfig.getList(name);
		if(value.isEmpty()) {
			throw new InvalidValueException("emptyList", name);
		}
	}	

	/**
	 * Checks that the named entry is an int between lowestAllowed and highestAllowed, inclusive.
	 */
	protected final void validateIntRange(String name, int lowestAllowed, int highestAllowed) 
		throws InvalidValueException
	{
		validateIsNumber(name);
		// Any Number passes validateIsNumber; the range applies to its long value, so a value
		// beyond the int range fails rather than being narrowed. Bounds are inclusive.
		long value = mConfig.getLongValue(name);

		if(value < lowestAllowed || value > highestAllowed) {
			throw new InvalidValueException("outOfRange", new Object[] { name, 
				new Integer(lowestAllowed),	new Integer(highestAllowed) });
		}
	}
	
	/**
	 * Checks that the named entry is a long between lowestAllowed and highestAllowed, inclusive.
	 */
	protected final void validateLongRange(String name, long lowestAllowed, long highestAllowed) 
		throws InvalidValueException
	{
		validateIsNumber(name);
		long value = mConfig.getLongValue(name);
	
		if(value < lowestAllowed || value > highestAllowed) {
			throw new InvalidValueException("outOfRange", new Object[] { name, 
				new Long(lowestAllowed),
				new Long(highestAllowed) });
		}
	}

	/**
	 * Checks that the named entry contains a double between lowestAllowed and highestAllowed,
	 * inclusive.
	 */
	protected final void validateDoubleRange(String name, double lowestAllowed, double highestAllowed) 
		throws InvalidValueException
	{
		validateIsNumber(name);
		double value = mConfig.getDoubleValue(name);
		
		// A NaN value fails neither comparison and so is accepted.
		if(value < lowestAllowed || value > highestAllowed) {
			throw new InvalidValueException("outOfRange", new Object[] { name, 
				new Double(lowestAllowed),
				new Double(highestAllowed) });
		}
	}

	/**
	 * Iterates over the names of all configuration entries, looking
	 * for entries which were not validated by this wrapper:
	 * these represent likely problems (perhaps even misspellings).
	 * The unknown entries are logged, or cause an IllegalStateException
	 * if failing on unknown entries is enabled.
	 */
	protected final void validateUnknownEntries()
	{
		// Implementor note: this set must be case insensitive
		Set names = new TreeSet(String.CASE_INSENSITIVE_ORDER);
		// Both sets must use the same case-insensitive order, because TreeSet.removeAll may check
		// membership through either set. With that order, "Timeout" and "timeout" count as one
		// entry, so validating either one covers both.
		names.addAll(mConfig.getNames());
		names.removeAll(mValidatedEntries);

		if(!names.isEmpty()) {
			StringBuffer sb = new StringBuffer();

			Iterator it = names.iterator();
			while(it.hasNext()) {
				String name = (String)it.next();
				sb.append(name);
				if(it.hasNext()) {
					sb.append(", ");
				}
			}
			
			// This is an unchecked exception and not an InvalidValueException, so callers that
			// catch only InvalidValueException will not see it.
			if(sFailOnUnknownEntries) {
				throw new IllegalStateException("The following entries in " +
					"configuration \"" + 
					mConfig.getName() + 
					"\" are not recognized: " + sb.toString());
			} else {
			    CAT.log("unknownEntries", new Object[] { mConfig.getName(), sb.toString() });
			}
		}
	}

	/**
	 * The validateMapHas* methods check a map the caller supplies and register nothing in
	 * mValidatedEntries. Keys inside such a map therefore play no part in the unknown-entry check.
	 */
	protected final void validateMapHasNonEmptyString(Map map, String key) throws InvalidValueException {
		String s = (String)validateMapHasValue(map, key, String.class);
		if(s.length() == 0) {
			throw new InvalidValueException("emptyString", key);
		}
	}	

	protected final void validateMapHasIntInRange(Map map, String key, int lowestAllowed, int highestAllowed) throws InvalidValueException {
		Number n = (Number)validateMapHasValue(map, key, Number.class);

		// The range is checked on the long value, so a Long of 4294967297 fails instead of being
		// narrowed to 1.
		long value = n.longValue();
		if(value < lowestAllowed || value > highestAllowed) {
			throw new InvalidValueException("outOfRange", new Object[] { key, 
				new Integer(lowestAllowed),	new Integer(highestAllowed) });
		}
	}	


	protected final void validateMapHasLongInRange(Map map, String key, long lowestAllowed, long highestAllowed) throws InvalidValueException {
		Number n = (Number)validateMapHasValue(map, key, Number.class);

		long value = n.longValue();
		if(value < lowestAllowed || value > highestAllowed) {
			throw new InvalidValueException("outOfRange", new Object[] { key, 
				new Long(lowestAllowed), new Long(highestAllowed) });
		}
	}	

	protected final Object validateMapHasValue(Map map, String key, Class valueType) 
		throws InvalidValueException 
	{
		Object value = map.get(key);
		// A missing key and a key mapped to null are both reported as not found, under this
		// config's name.
		if (value == null) {
			throw new ValueNotFoundException(mConfig.getName(), key);
		} else if (!valueType.isInstance(value)) {
			String expectedStr = valueType.getName();
			String foundStr = value.getClass().getName();
			expectedStr = StringUtil.stripPackage(expectedStr);
			foundStr = StringUtil.stripPackage(foundStr);
			throw new InvalidValueException("wrongType", new Object[] { key, expectedStr, foundStr });
		}
		return value;
	}	
	
	/**
	 * Neither name is type-checked or registered here, so both entries should already have been
	 * validated as Maps.
	 */
	protected final void validateMapsHaveSameKeys(String name1, String name2)
		throws InvalidValueException
	{
		Map map1 = mConfig.getMapValue(name1);
		Map map2 = mConfig.getMapValue(name2);
		
		// Key order does not matter; Set.equals compares membership only.
		if(!map1.keySet().equals(map2.keySet())) {
			throw new InvalidValueException("mapsMustHaveSameKeys", new Object[] { name1, name2 });
		}
	}
	
	/**
	 * Joins the stripped type names with ", ", for example { String.class, Number.class } gives
	 * "String, Number". An empty array gives "".
	 */
	private static String typesToString(Class[] types) {
		StringBuffer sb = new StringBuffer();
		for(int i=0; i < types.length; i++) {
			Class valueType = types[i];
			String typeStr = valueType.getName();
			typeStr = StringUtil.stripPackage(typeStr);
			sb.append(typeStr);
			if(i < types.length-1) {
				sb.append(", ");
			}
		}
		
		return sb.toString();
	}	
}
