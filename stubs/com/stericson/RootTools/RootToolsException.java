/*
 * Stand-in for the RootTools library's checked exception (the library is not served by any
 * registry here). See README.md, "Stand-ins".
 */
package com.stericson.RootTools;

public class RootToolsException extends Exception {
	public RootToolsException(String message) {
		super(message);
	}
}
