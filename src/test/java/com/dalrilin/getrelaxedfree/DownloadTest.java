/*
 * Tests the language choice, the background download from a local content server and the version
 * check inside a simulated Android runtime. Before each test, a fresh temporary root gets seven
 * mp3 files under APP/media and a version file holding 3, and the server serves that root. After
 * each test, the server is stopped. Tests tick the language boxes, start the requested service by
 * hand and drain the main looper until a view or file reaches the expected state. The outcome is
 * then read from the app's files folder: settings, version and the "download" marker.
 */
package com.dalrilin.getrelaxedfree;

import static com.dalrilin.getrelaxedfree.Host.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dalrilin.libgetonapps.DownloadChecker;
import com.dalrilin.libgetonapps.Downloader;
import com.dalrilin.libgetonapps.VersionChecker;
import com.dalrilin.stubs.ContentServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	@Rule
	public TemporaryFolder data = new TemporaryFolder();
	private ContentServer server;
	private File media;

	@Before
	public void startServer() throws Exception {
		// Names ending in "_en" are the English files and the unmarked names are the German ones,
		// as the language filter tests expect; vocals_1.mp3 does not match that pattern and is
		// never expected among the downloads.
		media = new File(data.getRoot(), APP + "/media");
		for (String name : new String[] { "music_1.mp3", "music_1_en.mp3", "music_2.mp3", "music_2_en.mp3", "music_3.mp3", "music_3_en.mp3", "vocals_1.mp3" }) {
			write(new File(media, name), "audio of " + name);
		}
		// The served version carries a trailing newline, yet the tests expect the local copy to
		// read plain "3".
		write(new File(data.getRoot(), APP + "/version"), "3\n");
		// The whole temporary root is served, so content lives under APP while lists such as
		// info.xml sit at the top.
		server = ContentServer.start(data.getRoot());
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * checkBox1 is German and checkBox2 English, as the saved "preferredlanguages" lines confirm;
	 * button1 confirms the choice.
	 */
	private MainActivity chooseLanguages(boolean german, boolean english) {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		((CheckBox)activity.findViewById(R.id.checkBox1)).setChecked(german);
		((CheckBox)activity.findViewById(R.id.checkBox2)).setChecked(english);
		activity.findViewById(R.id.button1).performClick();
		return activity;
	}

	@Test
	public void languageChoiceIsSavedAndTheDownloaderStartsOnceWifiIsThere() throws Exception {
		// Without wifi, the activity must show its progress bar and the no-wifi dialog and must
		// not request the service yet.
		wifi(false);
		MainActivity activity = chooseLanguages(true, true);
		// Languages are saved in the order DE then EN, comma separated, as one key=value line.
		assertTrue(read(file("settings")).contains("preferredlanguages=DE,EN\n"));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.main_progressbar1).getVisibility());
		AlertDialog dialog = (AlertDialog)ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.txt_no_wifi), shadowOf(dialog).getMessage().toString());
		assertNull(shadowOf(app()).getNextStartedService());

		wifi(true);
		// The positive button retries now that wifi is up; idleUntil with a constant true just
		// drains the looper once.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idleUntil(() -> true);
		// The service request carries the same language text as the settings line.
		assertEquals("DE,EN", startRequestedService().getStringExtra("preferredlanguages"));
	}

	@Test
	public void downloadShowsProgressFetchesTheChosenLanguageAndShowsThePlayScreen() throws Exception {
		// Deleting the file lets mkfifo create a pipe at the same path; an exit code of 0 means it
		// was created.
		File version = new File(data.getRoot(), APP + "/version");
		version.delete();
		// a named pipe holds the server's answer back until the test writes it
		assertEquals(0, new ProcessBuilder("mkfifo", version.getPath()).start().waitFor());
		wifi(true);
		MainActivity activity = chooseLanguages(true, false);
		assertTrue(read(file("settings")).contains("preferredlanguages=DE\n"));
		startRequestedService();
		TextView progress = (TextView)activity.findViewById(R.id.main_downloading2);
		// The progress text reaches this stage before the version answer, which stays blocked
		// until the pipe is written.
		idleUntil(() -> progress.getText().toString().equals(activity.getString(R.string.txt_obtaining_remote_version)));
		// Opening and writing the pipe releases the server's read, so the answer is 3 and the
		// download goes on.
		write(version, "3\n");

		// The play button appears only once the download has finished.
		idleUntil(() -> activity.findViewById(R.id.main_buttonplay).getVisibility() == View.VISIBLE);
		assertEquals("3", read(file("version")));
		assertEquals("audio of music_2.mp3", read(file("music_2.mp3")));
		// German alone yields just the unmarked files: no "_en" file and no vocals file.
		assertEquals("[music_1.mp3, music_2.mp3, music_3.mp3]", mediaFiles());
	}

	/**
	 * Shared body of the failure tests: a German-only download must end on the settings screen
	 * with the download error dialog.
	 */
	private void downloadFails() throws Exception {
		wifi(true);
		MainActivity activity = chooseLanguages(true, false);
		startRequestedService();
		// findViewById stays null until the settings layout has replaced the main one.
		idleUntil(() -> activity.findViewById(R.id.settings_seekbar1) != null);
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(activity.getString(R.string.txt_errordownload), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// not marked complete: the next start downloads again
		assertFalse(file("download").exists());
		assertFalse(file("version").exists());
	}

	@Test
	public void failedDownloadShowsTheErrorAndTheSettingsScreen() throws Exception {
		File music2 = new File(media, "music_2.mp3");
		// Deleting the file first lets the same listed name become a folder.
		music2.delete();
		// listed, but the server cannot send a folder
		write(new File(music2, "part"), "x");
		downloadFails();
	}

	@Test
	public void fileTheServerCanNeitherSizeNorSendFailsTheDownload() throws Exception {
		File music2 = new File(media, "music_2.mp3");
		music2.delete();
		// The link points at a file that does not exist, so the listed name has neither size nor
		// content.
		Files.createSymbolicLink(music2.toPath(), new File(media, "gone.mp3").toPath());
		downloadFails();
	}

	@Test
	public void unreachableServerFailsTheDownload() throws Exception {
		// With the server stopped before the download starts, every request finds no server.
		server.stop();
		downloadFails();
	}

	@Test
	public void checkerWithoutAnInterfaceWaitsBetweenItsPasses() throws Exception {
		DownloadChecker checker = new DownloadChecker(app());
		checker.ok();
		write(file("text"), "progress");
		checker.start();
		// For 1.5 seconds the checker repeats its passes. Fewer than five logged failures shows
		// that it pauses between failing passes instead of spinning.
		Thread.sleep(1500);
		// ends the checker
		write(file("error"), "");
		// Only log lines on the tag com.dalrilin.log that begin with the checker's exception text
		// are counted.
		long failedPasses = ShadowLog.getLogsForTag("com.dalrilin.log").stream().filter(l -> l.msg.startsWith("exception in DownloadChecker.run()")).count();
		assertTrue(failedPasses < 5);
	}

	@Test
	public void laterStartWithTheSameVersionShowsThePlayScreen() throws Exception {
		wifi(true);
		// playScreen writes the "download" marker, version 3 and empty settings; server version 3
		// then means no new download.
		MainActivity activity = playScreen("");
		View play = activity.findViewById(R.id.main_buttonplay);
		assertEquals(View.VISIBLE, play.getVisibility());
		assertTrue(play.hasOnClickListeners());
		// button3 is the play item of the menu bar, highlighted in #0099cc.
		assertEquals(Color.parseColor("#0099cc"), ((TextView)activity.findViewById(R.id.button3)).getCurrentTextColor());
		assertNull(shadowOf(app()).getNextStartedService());
	}

	@Test
	public void laterStartWithANewerVersionDownloadsAgain() throws Exception {
		write(file("download"), "");
		// A local version of 2 against the server's 3 must start the downloader again despite the
		// marker.
		write(file("version"), "2");
		wifi(true);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		idleUntil(() -> shadowOf(app()).peekNextStartedService() != null);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.main_progressbar1).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.main_buttonplay).getVisibility());
	}

	/**
	 * Sorting makes the result independent of the order in which the folder lists its entries.
	 */
	private String mediaFiles() {
		String[] names = app().getFilesDir().list((dir, name) -> name.endsWith(".mp3"));
		Arrays.sort(names);
		return Arrays.toString(names);
	}

	private String download(String languages) throws Exception {
		// Clearing the files folder removes the marker and the previous call's media, so each call
		// starts afresh.
		for (File f : app().getFilesDir().listFiles()) {
			f.delete();
		}
		Intent intent = new Intent(app(), Downloader.class).putExtra("preferredlanguages", languages);
		// a restart after the system stopped the service brings the languages again
		assertEquals(Service.START_REDELIVER_INTENT, Robolectric.buildService(Downloader.class, intent).create().get().onStartCommand(intent, 0, 1));
		// The "download" marker signals that the service has finished.
		idleUntil(() -> file("download").exists());
		return mediaFiles();
	}

	@Test
	public void fileListIsFilteredByTheChosenLanguages() throws Exception {
		// EN alone selects only the "_en" files.
		assertEquals("[music_1_en.mp3, music_2_en.mp3, music_3_en.mp3]", download("EN"));
		assertEquals("[music_1.mp3, music_1_en.mp3, music_2.mp3, music_2_en.mp3, music_3.mp3, music_3_en.mp3]", download("DE,EN"));
		// nothing chosen: the files without a language mark
		assertEquals("[music_1.mp3, music_2.mp3, music_3.mp3]", download(""));
	}

	@Test
	public void versionCheckComparesTheLocalWithTheServersVersion() throws Exception {
		VersionChecker checker = new VersionChecker(app());
		// no local version file counts as version 0
		assertTrue(checker.NewVersionAvailable());
		// The check itself writes the missing local version as "0".
		assertEquals("0", read(file("version")));
		// Surrounding whitespace is ignored: "3\r\n" equals the server's 3, so there is no new
		// version.
		write(file("version"), "3\r\n");
		assertFalse(checker.NewVersionAvailable());
		write(file("version"), "2");
		assertTrue(checker.NewVersionAvailable());
		// A server version that is not a number never counts as newer.
		write(new File(data.getRoot(), APP + "/version"), "unknown");
		assertFalse(checker.NewVersionAvailable());
	}
}
