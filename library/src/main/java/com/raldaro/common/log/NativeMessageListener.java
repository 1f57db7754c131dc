/*
 * Handles launcher messages that change debug levels at run time. Type 15 sets the global default
 * level, type 16 sets per-package levels from "package=level" lines, and type 17 removes
 * per-package levels listed one per line. Each of these types returns a Message carrying a status
 * code (2 success, 3 failure) and a text reply. Messages already handled and any other type get
 * null.
 */
package com.raldaro.common.log;

import com.raldaro.common.launcher.message.Message;
import com.raldaro.common.launcher.message.MessageListener;

import java.util.StringTokenizer;

final class NativeMessageListener implements MessageListener {
	private static final LogCategory CAT = LogCategory.getInstance( NativeMessageListener.sNativeMessageListenerClass == null ?
																													(NativeMessageListener.sNativeMessageListenerClass = classForName("com.raldaro.common.log.NativeMessageListener"))
																													:
																													NativeMessageListener.sNativeMessageListenerClass);

	@Override
	public Message handleMessage(Message inputMsg, boolean alreadyHandled) {
		String response = "";
		// Type 1 is left only for unknown message types, and the final check turns it into a null
		// return.
		int responseType = 1; // no response
		if (alreadyHandled) {
			return null;
		} else if (inputMsg.getType() == 15) { // change the global debug level
			String levelString = inputMsg.getDataAsString();
			try {
				// Non-numeric text makes parseInt throw, so the catch reports failure and the
				// global level is not changed.
				int level = Integer.parseInt(levelString);
				DebugLevel.setDefaultDebugLevel(level);
				response = "Global debug level changed to " + DebugLevel.getDefaultDebugLevel();
				responseType = 2; // success
				CAT.log("changedGlobalDebugLevel", new Object[]{levelString});
			} catch (Exception e) {
				response = "Invalid numeric debug level: " + levelString +
				". Global debug level unchanged";
				responseType = 3; // failure
				CAT.log("invalidDebugLevel", new Object[]{response}, e);
			}
		} else if (inputMsg.getType() == 16) { // set debug levels, one "package=level" per line
			// StringTokenizer merges consecutive newlines, so blank lines never reach the loop.
			StringTokenizer toker = new StringTokenizer(inputMsg.getDataAsString(), "\n");
			// Starts as success, but any bad line switches it to failure while later lines are
			// still applied. For example, "a.b=3\nc.d" sets a.b to 3, replies with two lines and
			// returns type 3.
			responseType = 2;
			StringBuffer allResponses = new StringBuffer();
			while (toker.hasMoreElements()) {
				String line = toker.nextToken();
				try {

					// Exactly two parts are required. "a=b=c" splits into three parts and is
					// rejected. "a=" splits into one part, because split drops trailing empty
					// strings, so it is rejected too.
					String[] elements = line.split("=");
					if (elements.length != 2) {
						throw new IllegalArgumentException("This is not a valid debug level specification."
								+ " (missing '='?)");
					}
					int level = Integer.parseInt(elements[1]);
					DebugLevel.addDebugLevel(elements[0], level);
					String singleLineResponse = "Debug level for package '" + elements[0] +
					"' set to " + level;
					CAT.debug(singleLineResponse);
					allResponses.append(singleLineResponse);
					allResponses.append("\n");
				} catch (Exception e) {
					String singleLineResponse = "Invalid format in debug level line '" + line +
					"'. This line will be ignored.";
					allResponses.append(singleLineResponse);
					allResponses.append("\n");
					responseType = 3;
					CAT.log("invalidDebugLevel", new Object[]{singleLineResponse}, e);
				}
			}
			response = allResponses.toString();
		} else if (inputMsg.getType() == 17) { // remove debug levels, one per line
			StringTokenizer toker = new StringTokenizer(inputMsg.getDataAsString(), "\n");
			while (toker.hasMoreElements()) {
				String line = toker.nextToken();
				// Whitespace-only lines are skipped, but other lines are passed untrimmed. The
				// reply is success whatever was removed.
				if (line.trim().length() > 0) {
					DebugLevel.removeDebugLevel(line);
					CAT.debug("Removed debug level for " + line);
				}
			}
			response = "Removed all specified debug levels";
			responseType = 2;
		}
		// Don't return a response when we receive an invalid request type.
		if (responseType != 1) {
			// getBytes uses the platform default charset.
			Message outputMsg = new Message(responseType, response.getBytes());
			return outputMsg;
		} else {
			return null;
		}
	}

	static Class sNativeMessageListenerClass;

	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw (NoClassDefFoundError) (new NoClassDefFoundError()).initCause(e);
		}
	}

}
