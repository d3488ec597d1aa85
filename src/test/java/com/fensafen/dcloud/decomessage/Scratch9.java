package com.fensafen.dcloud.decomessage;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;

import com.fensafen.dcloud.decomessage.sms.provider.ShortMessage;
import com.fensafen.dcloud.decomessage.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Scratch9 {
	@Test
	public void list() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		AppHost.install(true);
		Utils.setAgreementVersionCode(app);
		PhoneHost.contacts.addContact("Alice", null, "09011112222");
		PhoneHost.addSms(1, "09011112222", "Hello from Alice", System.currentTimeMillis() - 3600000);
		PhoneHost.addSms(2, "09011112222", "Hi Alice <b>", System.currentTimeMillis() - 1800000);
		PhoneHost.addSms(1, "08033334444", "Meeting at [;D100] ten", System.currentTimeMillis() - 86400000L * 3);
		AppHost.launch(null);
		Activity list = AppHost.followStarted();
		AppHost.idle(Duration.ofSeconds(2));
		PhoneHost.waitFor(() -> false || System.currentTimeMillis() % 1 == 0);
		Thread.sleep(2000);
		AppHost.idle(Duration.ofSeconds(1));
		System.err.println("DLG " + ShadowAlertDialog.getLatestAlertDialog());
		if (ShadowAlertDialog.getLatestAlertDialog() != null) {
			AppHost.screenshot(list, "s1-dialog");
			ShadowAlertDialog.getLatestAlertDialog().dismiss();
		}
		AppHost.idle(Duration.ofSeconds(1));
		AppHost.screenshot(list, "s2-list");
	}
}
