package com.fensafen.dcloud.decomessage;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Binder;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;

import com.android.internal.telephony.ISms;

import com.fensafen.dcloud.standin.ContactsStandIn;
import com.fensafen.dcloud.standin.SmsStoreStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowServiceManager;

import java.lang.reflect.Proxy;

import java.util.function.BooleanSupplier;

/**
 * Puts the phone's SMS store and contacts stand-ins in place for a test (call from @Before; each
 * call starts with empty stores).
 */
public final class PhoneHost {

	public static SmsStoreStandIn sms;
	public static ContactsStandIn contacts;

	public static void install() {
		sms = Robolectric.setupContentProvider(SmsStoreStandIn.class, SmsStoreStandIn.AUTHORITY);
		contacts = Robolectric.setupContentProvider(ContactsStandIn.class, ContactsStandIn.AUTHORITY);
		// The radio's record of the last send outlives a test (SmsManager.getDefault() is kept).
		Shadows.shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
		// The app has been started once: its splash screen set the settings' defaults.
		PreferenceManager.setDefaultValues(RuntimeEnvironment.getApplication(), R.xml.sms_preferences, false);
		// The phone's SMS service, which SmsManager.divideMessage asks for the subscription (1) and IMS (no).
		ShadowServiceManager.addBinderService("isms", ISms.class, (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(),
				new Class<?>[] {ISms.class}, (proxy, method, args) -> method.getName().equals("asBinder") ? new Binder()
						: method.getReturnType() == int.class ? (Object) 1 : method.getReturnType() == boolean.class ? (Object) false : null));
	}

	/** Adds a message to the phone's store (type 1 received, 2 sent) as the phone would; returns its row URI. */
	public static Uri addSms(int type, String address, String body, long date) {
		ContentValues values = new ContentValues();
		values.put("type", type);
		values.put("address", address);
		values.put("body", body);
		values.put("date", date);
		values.put("read", 0);
		return RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse("content://sms"), values);
	}

	/** Runs the main looper until the condition holds (work of the app's background threads), at most 10 s. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (end < System.currentTimeMillis()) {
				throw new AssertionError("timed out");
			}
			ShadowLooper.idleMainLooper();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
