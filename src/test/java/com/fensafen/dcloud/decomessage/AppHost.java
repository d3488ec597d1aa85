package com.fensafen.dcloud.decomessage;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.fensafen.dcloud.sdk.CompanionHost;
import com.fensafen.dcloud.standin.CompanionAppStandIn;
import com.fensafen.dcloud.standin.HostingServerStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Collections;

/**
 * The host's part of starting the app, as a phone does it: the companion app installed and its
 * service answering, the phone's SMS and contacts stores, the hosting server with the setting
 * pointed at it, and the app's own task in the running tasks. Used by the launcher and the
 * screen tests.
 */
public final class AppHost {

	public static CompanionAppStandIn companion;
	public static HostingServerStandIn hosting;

	private AppHost() {
	}

	/** Puts every stand-in in place; withCompanion false leaves the companion app missing. */
	public static void install(boolean withCompanion) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		companion = withCompanion ? CompanionHost.install(app) : null;
		PhoneHost.install();
		if (hosting == null) {
			hosting = new HostingServerStandIn();
		}
		hosting.start();
		System.setProperty("com.fensafen.dcloud.hosting.url", hosting.getBaseUrl());
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(app, SplashActivity.class);
		ActivityManager am = (ActivityManager) app.getSystemService(Application.ACTIVITY_SERVICE);
		shadowOf(am).setTasks(Collections.singletonList(task));
	}

	/** Launches the splash screen and lets its one-second pass run. */
	public static Activity launch(Intent extras) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class);
		if (extras != null) {
			intent.putExtras(extras);
		}
		Activity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
		idle(Duration.ofMillis(1100));
		return splash;
	}

	/** Runs the main looper for the given time. */
	public static void idle(Duration duration) {
		shadowOf(Looper.getMainLooper()).idleFor(duration);
	}

	/** Starts the activity that the app asked for last, as the system would; null when none. */
	public static Activity followStarted() throws Exception {
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (next == null || next.getComponent() == null) {
			return null;
		}
		Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(cls, next).setup().get();
		finishPages(activity.getWindow().getDecorView());
		idle(Duration.ofMillis(100));
		return activity;
	}

	/** Lets every WebView's page finish loading, as a browser would. */
	public static void finishPages(View view) {
		if (view instanceof WebView) {
			WebView web = (WebView) view;
			if (shadowOf(web).getWebViewClient() != null) {
				shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
			}
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				finishPages(group.getChildAt(i));
			}
		}
	}

	/** Draws the activity's window to target/screens/name.png. */
	public static void screenshot(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
