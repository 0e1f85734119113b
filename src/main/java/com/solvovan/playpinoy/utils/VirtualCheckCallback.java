/*
 * A single-method callback interface whose implementers handle findSuspect notifications.
 */
package com.solvovan.playpinoy.utils;

public interface VirtualCheckCallback {
	public void findSuspect();
}
