package com.fensafen.dcloud.decomessage;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in its host, the way its users start it, and writes a screenshot of every
 * screen it reaches to target/screens/. Run with: mvn -B test -Dtest=AppLaunch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLaunch {

	@Test
	public void launch() throws Exception {
		AppHost.install(true);
		Activity activity = AppHost.launch(null);
		int n = 1;
		while (activity != null && n < 10) {
			AppHost.screenshot(activity, String.format("%02d-%s", n++, activity.getClass().getSimpleName()));
			activity = AppHost.followStarted();
		}
	}
}
