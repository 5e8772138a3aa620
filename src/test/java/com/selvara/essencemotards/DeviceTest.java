/*
 * JUnit runs startDevice before and closeDevice after every test method, so subclasses never share
 * a device or its servers.
 */
package com.selvara.essencemotards;

import org.junit.After;
import org.junit.Before;

/**
 * A test on the device: a new one, with new stand-in servers, for each test, closed after it.
 */
public abstract class DeviceTest {
	protected Device device;

	@Before
	public void startDevice() throws Exception {
		device = new Device();
	}

	@After
	public void closeDevice() {
		device.close();
	}
}
