/*
 * Defines the short header codes for storage requests and a check that recognises them:
 * isStorageAction tests a header against a list holding every code declared here, and
 * StorageManager dispatches on the same values.
 */
package de.quarovo.sockets.storage;

import java.util.Arrays;
import java.util.List;

/**
 * Codes are grouped so StorageManager can test ranges: SET_OBJECT..SET_DOUBLE must stay
 * contiguous, so new codes go outside that range.
 */
public class StorageAction {

	/**
	 * RESULT counts as a storage action, but StorageManager has no branch for it, so a request
	 * with this header gets null back.
	 */
	public final static short RESULT = 100;
	
	public final static short DELETE = 101;
	public final static short EXISTS = 102;
	
	public final static short SET_OBJECT = 110;
	public final static short SET_STRING = 111;
	public final static short SET_LONG = 112;
	public final static short SET_INTEGER = 113;
	public final static short SET_DOUBLE = 114;
	
	public final static short GET_OBJECT = 115;
	public final static short GET_STRING = 116;
	public final static short GET_LONG = 117;
	public final static short GET_INTEGER = 118;
	public final static short GET_DOUBLE = 119;
	
	public final static short GET_OBJECT_ARRAY_LIST = 120;
	public final static short GET_STRING_ARRAY_LIST = 121;
	public final static short GET_LONG_ARRAY_LIST = 122;
	public final static short GET_INTEGER_ARRAY_LIST = 123;
	public final static short GET_SHORT_ARRAY_LIST = 124;
	public final static short GET_BYTE_ARRAY_LIST = 125;
	public final static short GET_DOUBLE_ARRAY_LIST = 126;
	public final static short GET_FLOAT_ARRAY_LIST = 127;
	
	public final static short ADD_TO_ARRAY_LIST = 128;
	
	public final static short ADD_TO_LONG = 129;
	public final static short ADD_TO_INTEGER = 130;
	public final static short ADD_TO_DOUBLE = 131;
	
	/**
	 * Holds all 25 constants declared above; a new code must be added here as well, or
	 * isStorageAction returns false for it.
	 */
	private final static List<Short> actions = Arrays.asList(
			RESULT, 
			DELETE, EXISTS,
			SET_OBJECT, SET_STRING, SET_LONG, SET_INTEGER, SET_DOUBLE, 
			GET_OBJECT, GET_STRING, GET_LONG, GET_INTEGER, GET_DOUBLE, 
			GET_OBJECT_ARRAY_LIST, GET_STRING_ARRAY_LIST, GET_LONG_ARRAY_LIST, GET_INTEGER_ARRAY_LIST, GET_SHORT_ARRAY_LIST, GET_BYTE_ARRAY_LIST, GET_DOUBLE_ARRAY_LIST, GET_FLOAT_ARRAY_LIST, 
			ADD_TO_ARRAY_LIST,
			ADD_TO_DOUBLE, ADD_TO_INTEGER, ADD_TO_LONG);
	
	/**
	 * The header is autoboxed to Short and the list is scanned with equals, so matching is by
	 * value: for example, 119 matches GET_DOUBLE and 99 returns false.
	 */
	public static boolean isStorageAction(short header) {
		return actions.contains(header);
	}
}
