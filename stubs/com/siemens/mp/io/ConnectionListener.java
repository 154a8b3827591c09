/*
 * Stand-in for the Siemens phone's SMS listener interface, which no registry serves. It receives
 * the data of each SMS that arrives on the port of the Connection it is set on.
 */
package com.siemens.mp.io;

public interface ConnectionListener {

	public void receiveData(byte[] data);

}
