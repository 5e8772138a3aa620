package com.selvara.environment;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.selvara.environment.Environment.EnvironmentMode;

@RunWith(RobolectricTestRunner.class)
public class EnvironmentTest{
	@Test
	public void shippedPropertiesSelectTheModeAndItsValues(){
		Environment environment = Environment.getInstance();
		environment.loadCurrentMode(RuntimeEnvironment.getApplication());
		assertEquals(EnvironmentMode.DEVELOPMENT, environment.getCurrentMode());

		Map<EnvironmentMode, Map<String, String>> properties = new HashMap<EnvironmentMode, Map<String, String>>();
		for(EnvironmentMode mode : EnvironmentMode.values()){
			Map<String, String> values = new HashMap<String, String>();
			values.put("test.hostname", "host-" + mode.name());
			properties.put(mode, values);
		}
		environment.registerProperties(properties);
		assertEquals("host-DEVELOPMENT", environment.valueForProperty("test.hostname"));
	}
}
