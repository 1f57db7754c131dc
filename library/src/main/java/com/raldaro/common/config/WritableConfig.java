package com.raldaro.common.config;

import com.raldaro.common.config.parser.CommentsAwareConfigLexer;
import com.raldaro.common.config.parser.ConfigFilter;
import com.raldaro.common.config.parser.ConfigParserTokenTypes;
import com.raldaro.common.config.parser.WritableConfigParser;
import com.raldaro.common.log.LogCategory;
import com.raldaro.common.util.ClassList;
import com.raldaro.common.util.MethodList;
import com.raldaro.common.util.SystemProperties;
import com.raldaro.common.util.regexp.Regexp;
import com.obnero.pas.sandbox.antlr.Token;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Config that can be modified and written back to its file.
 */
public class WritableConfig implements ConfigParserTokenTypes {
	private final static LogCategory CAT = LogCategory.getInstance(WritableConfig.class);

	private char OPENBRACE_CHAR = '{';
	private char CLOSEBRACE_CHAR = '}';
	private char OPENPARENTHESIS_CHAR = '(';
	private char CLOSEPARENTHESIS_CHAR = ')';
	private char COLON_CHAR = ':';
	private char COMMA_CHAR = ',';
	private char EQUALS_CHAR = '=';

	// The name of config 
	private String mConfigName = null;
	// The actual file of config
	private File mConfigFile = null;

	// New properties
	private Map mNewProperties = new HashMap(4);
	// The points to be removed
	private Set mRemoveProperty = new HashSet(4);
	// The points to the immutable config instance
	private Config mConfig = null;

	// The properties list in file
	private HashMap mProperties = null;

	/**
	 * Starts true so the first getPropertiesOf call always parses.
	 */
	private boolean isPropertiesOld = true;

	/**
	 * WritableConfig constructor.
	 * @param pName config name
	 * @param pFile config file
	 * @throws java.io.FileNotFoundException
	 * @throws com.raldaro.common.config.InvalidConfigException
	 * @throws com.raldaro.common.config.ConfigNotWritableException
	 */
	public WritableConfig(String pName, File pFile) throws FileNotFoundException, InvalidConfigException, ConfigNotWritableException {
		reloadConfig(pName, pFile, true);
	}

	/**
	 * WritableConfig constructor.
	 * @param pName
	 * @param pStream
	 */
	protected WritableConfig(String pName, Reader pStream, long pLastModified) throws InvalidConfigException {
		mConfig = new Config(pName, pStream, pLastModified, CommentsAwareConfigLexer.class, ConfigFilter.class, WritableConfigParser.class);
		mConfigName = pName;
		// A stream-built instance has no backing file, and no writability check is made.
		mConfigFile = null;
	}

	/**
	 * This is the main reload method, populating all instance variables from the config file.
	 */
	private void reloadConfig(String pName, File pFile, boolean pClearProp) throws
	FileNotFoundException, InvalidConfigException, ConfigNotWritableException {
		// Writability is checked before parsing, so an unwritable file fails with
		// ConfigNotWritableException even if it would parse.
		if (!pFile.canWrite()) {
			throw new ConfigNotWritableException(pName, pFile);
		}
		// With pClearProp false, pending additions and removals survive the reload.
		if (pClearProp) {
			mNewProperties.clear();
			mRemoveProperty.clear();
		}	
		mConfig = new Config(pName, pFile, CommentsAwareConfigLexer.class, ConfigFilter.class, WritableConfigParser.class);
		mConfigName = pName;
		mConfigFile = pFile;
		// Marks the cached getPropertiesOf result stale so the next call reparses.
		isPropertiesOld = true;
	}

	/**
	 * Gets the properties contained in the file
	 * @return Map
	 */
	public Map getPropertiesOfFile(boolean pForceReload) throws IOException, InvalidConfigException {
		FileReader reader = null;
		try {
			reader = new FileReader(mConfigFile);
			return getPropertiesOf(reader, pForceReload);
		} catch (IOException ie) {
			throw ie;
		} catch (InvalidConfigException ice) {
			throw ice;
		} finally {
			if (reader != null) {
				reader.close();
			}
		}
	}

	/**
	 * Gets the properties contained in the stream
	 * @param pStream
	 * @param pForceReload
	 * @return Map
	 */
	protected Map getPropertiesOf(Reader pStream, boolean pForceReload) throws IOException, InvalidConfigException {

		//properties already exists & does not need to be refreshed
		if (!pForceReload
				&& !isPropertiesOld
				&& (mProperties != null)) {
			// A copy is returned so callers can change it freely. The cache is reused only while
			// isPropertiesOld is false, and reloadConfig sets it back to true.
			return (Map)mProperties.clone();
		}

		// add prefix string for all simple values. So that
		// the Config will create object parsing
		// the object's real type such as Boolean, Long, Double etc.
		String specialMarker = "aqp23487209326435349.";
		int specialMarkerLength = specialMarker.length();
		StringBuffer changedConfig = new StringBuffer();

		BufferedReader reader = null;
		try {
			reader = new BufferedReader(pStream);
			String line = reader.readLine();
			while (line != null) {
				line = line.trim();
				// omit comments
				if (line.startsWith("#") || line.equals("")) {
					line = reader.readLine();
				} else {
					// Only a name with no quote, slash or comma gets the marker prefix. A line
					// without '=' is appended unchanged as part of the previous statement.
					int ind = line.indexOf("=");
					if (ind != -1) {
						String propName = line.substring(0, ind);
						if (propName.indexOf("\"") == -1 && propName.indexOf("'") == -1
								&& propName.indexOf("/") == -1 && propName.indexOf(",") == -1) {
							changedConfig.append(specialMarker);
						}
					}
					changedConfig.append(line);
					// Trimmed lines are joined with no separator until one ends with ';' or may hold
					// a '#' comment, which must end at a line break. For example, "x=(1," then "2);"
					// become "x=(1,2);".
					if (line.endsWith(";") || line.indexOf("#") != -1) {
						changedConfig.append("\n");
					}
					line = reader.readLine();
				}
			}
			Config cnfg = new Config("fileConfig", new StringReader(changedConfig.toString()), System.currentTimeMillis());
			// Only prefixed keys are collected, so names containing quotes, slashes or commas
			// never appear in the result.
			Set keys = cnfg.getNamesStartingWith(specialMarker);
			Iterator it = keys.iterator();
			// A fresh map replaces the cached one, so clones handed out earlier are not affected.
			mProperties = new HashMap(4);
			synchronized (mProperties) {
				while (it.hasNext()) {
					String key = (String)(it.next());
					// Strips the prefix to restore the name, e.g. marker + "a.b" gives "a.b".
					mProperties.put(key.substring(specialMarkerLength), cnfg.getObjectValue(key));
				}
			}
			isPropertiesOld = false;
		} catch (IOException ie) {
			throw ie;
		} catch (InvalidConfigException ice) {
			throw ice;
		} finally {
			if (reader != null) {
				reader.close();
			}
		}
		//allow caller to change map, cannot change internal one.
		return (Map)mProperties.clone();
	}

	/**
	 * @return java.lang.String name of Config Object
	 */
	public String getName() {
		return getSavedConfig().getName();
	}

	/**
	 * @return the file the object was read from
	 */
	public File getFile() {
		return getSavedConfig().getFile();
	}

	/**
	 * @return time in millis since the file the object was generated from was last modified
	 */
	public long getLastModified() {
		return getSavedConfig().getLastModified();
	}

	/**
	 * Does the property exist
	 * @param pName property name
	 * @return boolean true or false
	 */
	public boolean containsName(String pName) {
		// A removal hides the name even if it is still in the saved config.
		if (mRemoveProperty.contains(pName)) {
			return false;
		} else if (getSavedConfig().containsName(pName)) {
			return true;
		} else {
			return mNewProperties.containsKey(pName);
		}
	}

	/**
	 * Returns a set of all property names that begin with a string
	 * @param pStart name string
	 * @return Set of Strings
	 */
	public Set getNamesStartingWith(String pStart) {
		Set names = getSavedConfig().getNamesStartingWith(pStart);
		Iterator it = mNewProperties.keySet().iterator();
		while (it.hasNext()) {
			String name = (String)(it.next());
			if (name.startsWith(pStart)) {
				names.add(name);
			}
		}
		// Removed names are subtracted last, so a removal overrides both the saved and the pending
		// names.
		names.removeAll(mRemoveProperty);
		return names;
	}

	/**
	 * Internal method
	 */
	private void setProperty(String pName, Object pObj) {
		// A null value means removal, so setString(name, null) deletes the property.
		if (pObj == null) {
			this.removeProperty(pName);
		} else {
			// Setting a name that was marked for removal cancels that removal.
			if (mRemoveProperty.contains(pName)) {
				mRemoveProperty.remove(pName);
			}
			mNewProperties.put(pName, pObj);
		}
	}

	/**
	 * Inserts a property (of type String) into the collection
	 * @param pName
	 * @param pObj
	 */
	public void setString(String pName, String pObj) {
		setProperty(pName, pObj);
	}

	/**
	 * Inserts a property (of type Long) into the collection
	 * @param pName
	 * @param pObj
	 */
	public void setLong(String pName, long pObj) {
		setProperty(pName, new Long(pObj));
	}

	/**
	 * Inserts a property (of type Double) into the collection
	 * @param pName
	 * @param pObj
	 */
	public void setDouble(String pName, double pObj) {
		setProperty(pName, new Double(pObj));
	}

	/**
	 * Inserts a property (of type Boolean) into the collection
	 * @param pName
	 * @param pObj
	 */
	public void setBoolean(String pName, boolean pObj) {
		setProperty(pName, pObj);
	}

	/**
	 * Inserts a property (of type Integer) into the collection
	 * @param pName
	 * @param pObj
	 */
	public void setInt(String pName, int pObj) {
		setProperty(pName, new Integer(pObj));
	}

	/**
	 * Inserts a property (of type List) into the collection
	 * @param pName
	 * @param pObj
	 */
	public void setList(String pName, List pObj) {
		setProperty(pName, pObj);
	}

	/**
	 * Inserts a property (of type Map) into the collection
	 * @param pName
	 * @param pObj
	 */
	public void setMap(String pName, Map pObj) {
		setProperty(pName, pObj);
	}

	/**
	 * Inserts a property (of type Regexp) into the collection
	 * @param pName
	 * @param pObj
	 */
	public void setRegexp(String pName, Regexp pObj) {
		setProperty(pName, pObj);
	}

	/**
	 * Inserts a property (of type ClassList) into the collection
	 * @param pName
	 * @param pClassList
	 */
	public void setClassList(String pName, ClassList pClassList) {
		setProperty(pName, pClassList);
	}

	/**
	 * Inserts a property (of type MethodList) into the collection
	 * @param pName
	 * @param pMethodList
	 */
	public void setMethodList(String pName, MethodList pMethodList) {
		setProperty(pName, pMethodList);
	}

	/**
	 * Removes this property from the collection
	 * @param pName
	 */
	public void removeProperty(String pName) {
		// Only names in the saved config are remembered for removal. A name that exists only as a
		// pending value is just dropped from mNewProperties.
		if (mConfig.containsName(pName)) {
			mRemoveProperty.add(pName);
		}
		if (mNewProperties.containsKey(pName)) {
			mNewProperties.remove(pName);
		}
	}

	/**
	 * @see com.raldaro.common.config.Config#getNames
	 */
	public Set getNames() {
		Set propkeys = getSavedConfig().getNames();
		propkeys.addAll(mNewProperties.keySet());
		propkeys.removeAll(mRemoveProperty);
		return propkeys;
	}

	/**
	 * @see com.raldaro.common.config.Config#getObjectValue
	 */
	public Object getObjectValue(String pName) throws ValueNotFoundException {
		if (mRemoveProperty.contains(pName)) {
			throw new ValueNotFoundException(mConfigName, pName);
		} else {
			Object originalObj = null;
			try {
				originalObj = getSavedConfig().getObjectValue(pName);
			} catch (ValueNotFoundException e) {
				// A name set only through the setters is missing from the saved config, so this is
				// logged at debug level and the pending map is tried next.
				CAT.debug("The object " + pName + " is not found in original list. Maybe in new list", e);
			}

			// The order of precedence is: removed means not found, then a pending value wins over
			// the saved one, then the saved value is used.
			Object currentObj = mNewProperties.get(pName);
			if (originalObj == null) {
				// the object is found in new list
				if (currentObj != null) {
					return currentObj;
				} else {
					throw new ValueNotFoundException(mConfigName, pName);
				}
			} else {
				// new value takes precedence over the original one
				if (currentObj == null) { return originalObj; } else { return currentObj; }
			}
		}
	}

	/**
	 * @see com.raldaro.common.config.Config#getObjectValue
	 */
	protected Object getObjectValue(String pName, Class pClass) throws ValueNotFoundException {
		if (mRemoveProperty.contains(pName)) {
			throw new ValueNotFoundException(mConfigName, pName);
		} else {
			Object originalObj = null;
			try {
				originalObj = getSavedConfig().getObjectValue(pName, pClass);
			} catch (ValueNotFoundException e) {
				CAT.debug("The object " + pName + " is not found in original list. Maybe in new list", e);
			}

			// A pending value is returned without checking pClass, so the caller's cast holds only
			// if the matching setter was used.
			Object currentObj = mNewProperties.get(pName);
			if (originalObj == null) {
				// the object is found in new list
				if (currentObj != null) {
					return currentObj;
				} else {
					throw new ValueNotFoundException(getSavedConfig().getName(), pName);
				}
			} else {
				if (currentObj == null) { return originalObj; } else { return currentObj; }
			}
		}
	}

	/**
	 * @see com.raldaro.common.config.Config#getStringValue
	 */
	public String getStringValue(String pName) throws ValueNotFoundException {
		return (String)getObjectValue(pName, String.class);
	}

	/**
	 * @see com.raldaro.common.config.Config#getBooleanValue
	 */
	public boolean getBooleanValue(String pName) throws ValueNotFoundException {
		return ((Boolean)getObjectValue(pName, Boolean.class)).booleanValue();
	}

	/**
	 * @see com.raldaro.common.config.Config#getNumberValue
	 */
	public Number getNumberValue(String pName) throws ValueNotFoundException {
		return (Number)getObjectValue(pName, Number.class);
	}

	/**
	 * @see com.raldaro.common.config.Config#getIntValue
	 */
	public int getIntValue(String pName) throws ValueNotFoundException {
		return getNumberValue(pName).intValue();
	}

	/**
	 * @see com.raldaro.common.config.Config#getLongValue
	 */
	public long getLongValue(String pName) throws ValueNotFoundException {
		return getNumberValue(pName).longValue();
	}

	/**
	 * @see com.raldaro.common.config.Config#getDoubleValue
	 */
	public double getDoubleValue(String pName) throws ValueNotFoundException {
		return getNumberValue(pName).doubleValue();
	}

	/**
	 * @see com.raldaro.common.config.Config#getRegexpValue
	 */
	public Regexp getRegexpValue(String pName) throws ValueNotFoundException {
		return (Regexp)getObjectValue(pName, Regexp.class);
	}

	/**
	 * @see com.raldaro.common.config.Config#getList
	 */
	public List getList(String pName) throws ValueNotFoundException {
		return (List)getObjectValue(pName, List.class);
	}

	/**
	 * @see com.raldaro.common.config.Config#getMapValue
	 */
	public Map getMapValue(String pName) {
		return (Map)getObjectValue(pName, Map.class);
	}

	/**
	 * @see com.raldaro.common.config.Config#getMappedValueByKey
	 */
	public Object getMappedValueByKey(String pName, String pKey) {
		// String keys match exactly and Regexp keys match by pattern. The first match in the map's
		// iteration order wins, and null means no key matched.
		Map map = getMapValue(pName);
		Set entries = map.entrySet();
		Iterator it = entries.iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			if (entry.getKey() instanceof String) {
				String pattern = (String)(entry.getKey());
				if (pattern.equals(pKey)) {
					return entry.getValue();
				}
			} else if (entry.getKey() instanceof Regexp) {
				Regexp pattern = (Regexp)(entry.getKey());
				if (pattern.match(pKey) != null) {
					return entry.getValue();
				}
			}
		}
		return null;
	}

	/**
	 * @see com.raldaro.common.config.Config#getAllMappedValuesByKey
	 */
	public List getAllMappedValuesByKey(String pName, String pKey) {
		Map map = getMapValue(pName);
		// Collects every matching value instead of stopping at the first.
		List result = new ArrayList(map.size());
		Set entries = map.entrySet();
		Iterator it = entries.iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			if (entry.getKey() instanceof String) {
				String pattern = (String)(entry.getKey());
				if (pattern.equals(pKey)) {
					result.add(entry.getValue());
				}
			} else if (entry.getKey() instanceof Regexp) {
				Regexp pattern = (Regexp)(entry.getKey());
				if (pattern.match(pKey) != null) {
					result.add(entry.getValue());
				}
			}
		}
		return result;
	}

	/**
	 * @see com.raldaro.common.config.Config#getClassList
	 */
	public ClassList getClassList(String pName, List pDef, boolean pIsDefIncluded) {
		ClassList listFromConfig = null;
		ClassList listFromProp = null;
		//list from the saved config
		listFromConfig = getSavedConfig().getClassList(pName, pDef, pIsDefIncluded);
		//if property is not found, then we get null
		//this is the class list of new prop
		listFromProp = (ClassList)mNewProperties.get(pName);
		// The saved list is returned unchanged unless a pending list exists or the name was
		// removed. In that case the list is rebuilt from the system property, the pending list and
		// pDef, ignoring the saved entry.
		if ((listFromProp == null) && !mRemoveProperty.contains(pName)) {
			return listFromConfig;
		} else {
			//merge the lists to one final list
			return  new ClassList(pIsDefIncluded, SystemProperties.get(com.raldaro.common.config.Config.getSystemPropertyName(mConfigName, pName)), listFromProp, pDef);
		}
	}

	/**
	 * @see com.raldaro.common.config.Config#getMethodList
	 */
	public MethodList getMethodList(String pName, List pDef, boolean pIsDefIncluded) {
		MethodList listFromConfig = null;
		MethodList listFromProp = null;
		//list from the saved config
		listFromConfig = getSavedConfig().getMethodList(pName, pDef, pIsDefIncluded);
		//if property is not found, then we get null
		//this is the method list of new prop
		listFromProp = (MethodList)mNewProperties.get(pName);
		// Same merge rule as getClassList.
		if ((listFromProp == null) && !mRemoveProperty.contains(pName)) {
			return listFromConfig;
		} else {
			//merge the lists to one final list
			return  new MethodList(pIsDefIncluded, SystemProperties.get(com.raldaro.common.config.Config.getSystemPropertyName(mConfigName, pName)), listFromProp, pDef);
		}
	}

	/**
	 * @see java.lang.Object#toString
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("Original Config Properties\n");
		sb.append(getSavedConfig().toString());
		sb.append("\nNew Config Properties\n");
		sb.append(mNewProperties.toString());
		sb.append("\nRemoving Property Names\n");
		sb.append(mRemoveProperty.toString());
		return sb.toString();
	}

	/**
	 * Writes the config, including pending changes, back to its file.
	 *
	 * @param pBackup if true creates a backup
	 * @param pCanAccessBackup if true will fail with <code>ConfigBackupFailureException</code>
	 * if unable to backup, if false, will write regardless
	 * @return boolean if a backup occurred
	 */
	public boolean writeToFile(boolean pBackup, boolean pCanAccessBackup) throws IOException,InvalidConfigException, ConfigNotWritableException {

		boolean wasBackedup = false;
		if(pBackup) {
			// The backup is the file renamed with the current millis appended, e.g. "app.config"
			// becomes "app.config123456".
			wasBackedup = mConfigFile.renameTo(new File(mConfigFile.getAbsolutePath()+ System.currentTimeMillis()));
			if(!wasBackedup && pCanAccessBackup) {
				throw new ConfigBackupFailureException(mConfigName, mConfigFile);
			} else if (wasBackedup) {
				// After the rename the old path is free again, and the file is recreated there
				// before writing.
				if(!mConfigFile.createNewFile()) {
					throw new ConfigNotWritableException(mConfigName, mConfigFile);
				}
			}
		}
		FileWriter writer = new FileWriter(mConfigFile);
		try {
			writer = (FileWriter)this.writeTo(writer);
			writer.flush();
		} catch (Exception ce) {
			CAT.log("errorWriting", mConfig.toString(), ce);
			throw new ConfigNotWritableException (mConfigName, mConfigFile);
		} finally {
			writer.close();
		}
		// reload the config instance
		this.reloadConfig(mConfigName, mConfigFile, true);
		return wasBackedup;
	}

	/**
	 *  Writes this WritableConfig object to the ouput stream. Caller
	 *  is responsible for closing the stream.
	 * @param pWriter where to write the config file
	 */
	protected Writer writeTo(Writer pWriter) throws IOException {
		WritableConfigParser parser = (WritableConfigParser)mConfig.getParser();
		List originalProps = parser.getCommentPropertyList();
		String id = null;
		boolean isRemoveId = false;
		Set originalIdSet = new HashSet(4);

		// number of nested lists/maps being skipped because a new value replaced them
		int shouldIgnoreCount = 0; 
		// Replays the parser's token list, comments included, so the file keeps its layout.
		// Pending values are substituted as their tokens come up. When a pending value replaces a
		// nested list or map, the whole new value is written at the opening token and
		// shouldIgnoreCount rises. Nothing inside is written until each matching closing token has
		// brought the count back to zero.
		for (int i = 0; i < originalProps.size(); i++) {
			try {
				Token t = (Token)originalProps.get(i);
				// token types of the config parser
				switch(t.getType())
				{
					case 1:
						break;
					case 4:
						// This text becomes the current name used by every later case until the
						// next one. A name marked for removal sets isRemoveId, which drops the
						// following tokens instead of writing them.
						id = t.getText();
						if (mRemoveProperty.contains(id)) {
							isRemoveId = true;
						} else {
							pWriter.write(id);
							originalIdSet.add(id);
						}
						break;
					case 5:
						if (!isRemoveId) {
							pWriter.write(EQUALS_CHAR);
						}
						break;
					case 6:
						// This token ends a statement: for a removed name it only clears the flag,
						// otherwise it writes ';'.
						if (isRemoveId) {
							isRemoveId = false;
						} else {
							pWriter.write(";");
						}
						break;
					case 35:
						if (!isRemoveId && (shouldIgnoreCount == 0)) {
							pWriter.write(t.getText());
						}
						break;
					case 36:
						// Always written, and it also resets the removal flag.
						isRemoveId = false;
						pWriter.write(t.getText());	
						break;		
					case 15:
						if (!isRemoveId && (shouldIgnoreCount == 0)) {
							Object l = mNewProperties.get(id);
							if (l != null) {
								pWriter.write(objectValue(l));
								shouldIgnoreCount++;
							} else {
								pWriter.write(OPENPARENTHESIS_CHAR);
							}
						} else if (!isRemoveId) {
							// a nested opener of a replaced value, matched by its closer below
							shouldIgnoreCount++;
						}
						break;
					case 16:
						if (!isRemoveId && (shouldIgnoreCount == 0)) {
							pWriter.write(COMMA_CHAR);
						}
						break;
					case 17:
						if (!isRemoveId) {
							if (shouldIgnoreCount == 0) {
								pWriter.write(CLOSEPARENTHESIS_CHAR);
							} else {
								// A closing token of a replaced value is swallowed here by
								// decrementing, instead of being written.
								shouldIgnoreCount--;
							}
						}
						break;
					case 18:
					case 19:
						if (!isRemoveId && (shouldIgnoreCount == 0)) {
							Object list = mNewProperties.get(id);
							if (list != null) {
								pWriter.write(objectValue(list));
								shouldIgnoreCount++;
								// This count stands for the pattern list's own opener, which follows an
								// optional name, so the loop goes on past it.
								while (((Token)originalProps.get(i)).getType() != 15) {
									i++;
								}
							} else {
								// With no pending value, getValue re-renders the original token
								// text.
								pWriter.write(getValue(id, t));
							}
						}
						break;
					case 22:
						if (!isRemoveId && (shouldIgnoreCount == 0)) {
							Object o = mNewProperties.get(id);
							if (o != null) {
								pWriter.write(objectValue(o));
								shouldIgnoreCount++;
							} else {
								pWriter.write(OPENBRACE_CHAR);
							}
						} else if (!isRemoveId) {
							shouldIgnoreCount++;
						}
						break;
					case 24:
						if (!isRemoveId && (shouldIgnoreCount == 0)) {
							pWriter.write(COLON_CHAR);
						}
						break;
					case 23:
						if (!isRemoveId) {
							if (shouldIgnoreCount == 0) {
								pWriter.write(CLOSEBRACE_CHAR);
							} else {
								shouldIgnoreCount--;
							}
						}
						break;
					default:
						if (!isRemoveId && (shouldIgnoreCount == 0)) {
							pWriter.write(getValue(id, t));
						}
						break;
				}
			} catch (Exception ce) {
				// A failing token is logged and stops the write with an IOException.
				CAT.log("errorWriting", mConfigFile.getAbsolutePath(), ce);
				throw new IOException(ce.toString(), ce);
			}
		}

		// Now we will write the new properties which haven't existed in the original config
		Set keySet = new HashSet(mNewProperties.keySet());
		keySet.removeAll(originalIdSet);
		if (keySet.size() > 0) {
			Iterator keys = keySet.iterator();
			while (keys.hasNext()) {
				String key = (String)(keys.next());
				pWriter.write(key);
				pWriter.write(EQUALS_CHAR);
				pWriter.write(objectValue(mNewProperties.get(key)));
				// Each appended statement ends with ";\n". Their order follows HashSet iteration,
				// so it can differ between runs.
				pWriter.write(";\n");
			}
		}
		return pWriter;
	}

	private String mapValue(Map pValue) {
		StringBuffer finalString = new StringBuffer();
		finalString.append(OPENBRACE_CHAR);
		// A null map is written as "{}".
		if (pValue == null) {
			finalString.append(CLOSEBRACE_CHAR);
			return finalString.toString();
		}
		Set entrySet = pValue.entrySet();
		Iterator it = entrySet.iterator();

		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry)it.next();
			finalString.append(objectValue(entry.getKey()));
			finalString.append(COLON_CHAR);
			finalString.append(objectValue(entry.getValue()));
			// A comma goes between entries only, so there is none after the last.
			if (it.hasNext()) {
				finalString.append(COMMA_CHAR);
			}
		}
		finalString.append(CLOSEBRACE_CHAR);
		return finalString.toString();
	}

	/**
	 * A null value yields null rather than text. A Long is written with an "L" suffix (5 becomes
	 * "5L"), and a Regexp is wrapped in slashes.
	 */
	private String objectValue(Object pValue) {
		if (pValue == null) {
			return null;
		} else if (pValue instanceof String) {
			return stringValue((String)pValue);
		} else if (pValue instanceof List) {
			return listValue((List)pValue);
		} else if (pValue instanceof Map) {
			return mapValue((Map)pValue);
		} else if (pValue instanceof Boolean) {
			return ((Boolean) pValue).toString();
		} else if (pValue instanceof Regexp) {
			return  new StringBuffer().append("/").append(regexpEscaped(((Regexp) pValue).getPattern())).append("/").toString();
		} else if (pValue instanceof Long) {
			return new StringBuffer().append(pValue.toString()).append("L").toString();
		} else {
			return pValue.toString();
		}
	}

	private String stringValue(String pValue) {
		StringBuffer finalString = new StringBuffer();
		// For example, a"b followed by a newline is written as "a\"b\n", including the surrounding
		// quotes; a backslash is doubled.
		finalString.append("\"");
		// replace backslashes first, then doublequotes
		String doubleQuotesEscaped = replaceString(replaceString(pValue, "\\", "\\\\"), "\"", "\\\"");
		// replace newline
		doubleQuotesEscaped = replaceString(doubleQuotesEscaped, "\n", "\\n");
		finalString.append(doubleQuotesEscaped);
		finalString.append("\"");
		return finalString.toString();
	}

	private String replaceString(String pOrg, String pMatchString, String pRepString) {
		// Replaces every occurrence by recursing on the rest of the string, e.g. ("a.b.c", ".",
		// "-") gives "a-b-c". Recursion depth grows with the number of matches.
		int location = pOrg.indexOf(pMatchString);
		if (location == -1) {
			return pOrg;
		} else {
			String newString = new StringBuffer().append(pOrg.substring(0, location)).append(pRepString).append(replaceString(pOrg.substring(location + pMatchString.length()), pMatchString, pRepString)).toString();
			return newString;
		}
	}

	private String listValue(List pValue) {
		StringBuffer finalString = new StringBuffer();
		finalString.append(OPENPARENTHESIS_CHAR);
		// A null list is written as "()".
		if (pValue == null) {
			finalString.append(CLOSEPARENTHESIS_CHAR);
			return finalString.toString();
		}

		for (int i = 0; i < pValue.size(); i++) {
			finalString.append(objectValue(pValue.get(i)));
			if (i < pValue.size() - 1) {
				finalString.append(COMMA_CHAR);
			}
		}
		finalString.append(CLOSEPARENTHESIS_CHAR);
		return finalString.toString();
	}

	private String getValue(String pId, Token pToken) {
		// A pending value for the current name overrides the token. Otherwise a token type not
		// listed below yields null.
		Object finalValue = mNewProperties.get(pId);
		String returnString = null;
		// new properties have higher priority
		if (finalValue != null) {
			returnString = objectValue(finalValue);
		} else {
			// original property is another thing
			// parse the simple type to string
			switch(pToken.getType())
			{
				case 7:
					// Original string text is quoted and escaped again, since stringValue adds the
					// quotes.
					returnString = stringValue(pToken.getText());
					break;
				case 8:
				case 9:
				case 10:
				case 11:
					returnString = pToken.getText();
					break;
				case 12:
					returnString = "true";
					break;
				case 13:
					returnString = "false";
					break;
				case 14:
					returnString = new StringBuffer().append("/").append(regexpEscaped(pToken.getText())).append("/").toString();
					break;
				case 18:
				case 19:
				case 20:
				case 21:
					returnString = pToken.getText();
					break;
			}
		}
		return returnString;
	}

	/**
	 * The number of properties in config which can be manipulated
	 */
	public int size () {
		// Counts the merged names: saved plus pending, minus removed.
		return getNames().size();
	}

	private String regexpEscaped (String pOrg) {
		// Escapes every slash and newline, e.g. "a/b" becomes "a\/b".
		int index = pOrg.indexOf("/");
		if (index == -1) {
			return replaceString(pOrg, "\n", "\\n");
		} else {
			return new StringBuffer().append(pOrg.substring(0, index)).append("\\/").append(regexpEscaped(pOrg.substring(index + 1))).toString();
		}
	}

	/**
	 * Returns the underlying parsed config.
	 * @return com.raldaro.common.config.Config
	 */
	private Config getSavedConfig() {
		if (mConfig == null) {
			// This should never happen
			// If occurs, that means some severe error has occurred...
			CAT.log("unexpectedNull");
			throw new NullConfigException(mConfigName, mConfigFile);
		}
		return mConfig;
	}
}
