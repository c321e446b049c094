package com.elledor.tb234;

import static org.junit.Assert.*;

import com.elledor.tb234.activities.*;

import host.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	Device d;

	@Before
	public void boot() throws Exception {
		d = Device.boot();
	}

	@Test
	public void freshInstallShowsSplashThenOverviewThenRegistration() throws Exception {
		d.launch();
		assertTrue(String.valueOf(d.top()), d.top() instanceof SplashActivity);
		d.pass(4000);
		d.until("registration form", () -> d.top() instanceof RegistrationActivity);
	}
}
