package com.fensafen.dcloud.decomessage;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.Html;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.fensafen.dcloud.sdk.CompanionHost;
import com.fensafen.dcloud.standin.CompanionAppStandIn;
import com.fensafen.dcloud.standin.HostingServerStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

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
		// A phone's screen is in touch mode.
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
	}

	/** Launches the splash screen, lets its one-second pass run and starts the sync service it asked for. */
	public static Activity launch(Intent extras) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class);
		if (extras != null) {
			intent.putExtras(extras);
		}
		Activity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().windowFocusChanged(true).get();
		idle(Duration.ofMillis(1100));
		Intent service;
		while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			// Other intents (e.g. the bind to the companion app) are not the app's SyncService.
			if (service.getComponent() != null && SyncService.class.getName().equals(service.getComponent().getClassName())) {
				Robolectric.buildService(SyncService.class, service).create().startCommand(0, 1);
			}
		}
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
		Activity activity = Robolectric.buildActivity(cls, next).setup().windowFocusChanged(true).get();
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

	/** Shows each WebView's page as text in a view put just above it, since the host's WebView neither sizes nor draws itself. */
	private static void showPageText(View view, List<View> added) throws Exception {
		if (view instanceof WebView && view.getVisibility() == View.VISIBLE) {
			ViewGroup parent = (ViewGroup) view.getParent();
			String url = shadowOf((WebView) view).getLastLoadedUrl();
			ShadowWebView.LoadDataWithBaseURL data = shadowOf((WebView) view).getLastLoadDataWithBaseURL();
			String html = data != null ? data.data : null;
			if (url != null && url.startsWith("file:///android_asset/")) {
				try (InputStream in = view.getContext().getAssets().open(url.substring(22))) {
					html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
				}
			}
			if (html != null) {
				TextView text = new TextView(view.getContext());
				text.setText(Html.fromHtml(html));
				text.setTextColor(Color.BLACK);
				text.setBackgroundColor(Color.WHITE);
				text.setPadding(16, 16, 16, 16);
				parent.addView(text, parent.indexOfChild(view) + 1, new ViewGroup.LayoutParams(-1, -1));
				text.measure(View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY),
						View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.EXACTLY));
				text.layout(0, 0, parent.getWidth(), parent.getHeight());
				added.add(text);
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				showPageText(((ViewGroup) view).getChildAt(i), added);
			}
		}
	}

	/** Draws the activity's window to target/screens/name.png. */
	public static void screenshot(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		List<View> added = new ArrayList<>();
		showPageText(root, added);
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		for (View view : added) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		File dir = new File("target/screens");
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
