/*
 * Callback that is told the int code of a data type that changed.
 */
package com.bit.mobilewaiter.mvc;

public interface IDataChanged {

	public void dataChanged(int dataType);
}
