package com.dalrilin.getrelaxedfree;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;

import com.dalrilin.libgetonapps.Downloader;
import com.dalrilin.libgetonapps.LogFile;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** What the tests do in the host's place (shared/NOTES.md). */
class Host {
	static final String APP = "getrelaxedfree";

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static void wifi(boolean connected) {
		ConnectivityManager cm = app().getSystemService(ConnectivityManager.class);
		NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info);
	}

	/** Starts the service that the activity asked for, as the system would. */
	static Intent startRequestedService() {
		Intent intent = shadowOf(app()).getNextStartedService();
		assertTrue(intent != null && Downloader.class.getName().equals(intent.getComponent().getClassName()));
		Robolectric.buildService(Downloader.class, intent).create().startCommand(0, 1);
		return intent;
	}

	/** Runs the main looper until the condition holds, for at most 20 seconds. */
	static void idleUntil(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	/** A new app process: the log singleton starts again on this test's files folder. */
	static void newProcess() throws Exception {
		Field singleton = LogFile.class.getDeclaredField("m_singleton");
		singleton.setAccessible(true);
		if (singleton.get(null) != null) {
			((LogFile)singleton.get(null)).Close();
			singleton.set(null, null);
		}
	}

	/** Waits until the log file, written in the background, holds the text. */
	static void logged(String text) throws InterruptedException {
		LogFile.getInstance(app()).purge();
		idleUntil(() -> {
			try {
				return read(file("logfile")).contains(text);
			} catch (Exception e) {
				return false;
			}
		});
	}

	/** A later start with the session's segments downloaded: the play screen. */
	static MainActivity playScreen(String settings, String... media) throws Exception {
		write(file("download"), "");
		write(file("version"), "3");
		write(file("settings"), settings);
		for (String name : media) {
			write(file(name), "audio");
		}
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		idleUntil(() -> activity.findViewById(R.id.main_progressbar1).getVisibility() == View.INVISIBLE);
		return activity;
	}

	static File file(String name) {
		return new File(app().getFilesDir(), name);
	}

	static void write(File f, String text) throws Exception {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes("UTF-8"));
	}

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}
}
