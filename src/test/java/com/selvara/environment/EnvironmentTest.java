/*
 * Under Robolectric the application starts from its manifest. The test checks that the Environment
 * singleton then reports development mode, with the hosts on ports 8001 and 8002, the ports Device
 * starts its servers on.
 */
package com.selvara.environment;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.selvara.environment.Environment.EnvironmentMode;

/**
 * The mode and hosts of the application, started as the manifest declares it.
 */
@RunWith(RobolectricTestRunner.class)
public class EnvironmentTest{
	@Test
	public void theStartedAppIsInDevelopmentOnThisMachinesHosts(){
		Environment environment = Environment.getInstance();
		assertEquals(EnvironmentMode.DEVELOPMENT, environment.getCurrentMode());
		assertEquals("http://localhost:8001", environment.valueForProperty("em.hostname"));
		assertEquals("http://localhost:8002", environment.valueForProperty("newskit.hostname"));
	}
}
