/*
 * Declares two no-argument operations with no result, execute and reset, for implementers to
 * supply.
 */
package com.by122006.jeweltd;

public interface Callback {
	public void execute();
	public void reset();
}
