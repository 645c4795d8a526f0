/*
 * Drives the settings screen of MainActivity under Robolectric and checks each control against
 * what the screen shows and what a freshly read Settings object holds. Most tests open the screen
 * through settingsScreen, which passes settings text and media names to playScreen and then clicks
 * button1. saved then rereads the stored settings, so every check sees what was written and not
 * the screen's copy. The app variant is kept in the static MainActivity.apptype, which one test
 * changes, so freeVariant puts it back after each test.
 */
package com.dalrilin.getrelaxedfree;

import static com.dalrilin.getrelaxedfree.Host.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalrilin.libgetonapps.EAppType;
import com.dalrilin.libgetonapps.Settings;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * Runs after every test; because apptype is static, a test that switched to the togo variant
	 * would otherwise leave later tests running that variant.
	 */
	@After
	public void freeVariant() {
		MainActivity.apptype = EAppType.GETRELAXEDFREE;
	}

	/**
	 * The settings text and media names go to playScreen unchanged; clicking button1 on that
	 * screen opens the settings, so callers get an activity already showing them.
	 */
	private static MainActivity settingsScreen(String settings, String... media) throws Exception {
		MainActivity activity = playScreen(settings, media);
		activity.findViewById(R.id.button1).performClick();
		return activity;
	}

	private static String text(MainActivity activity, int id) {
		return ((TextView)activity.findViewById(id)).getText().toString();
	}

	/**
	 * Built with false, the form the free variant uses (the togo test builds its own with true),
	 * and read afresh so assertions see the stored values.
	 */
	private static Settings saved() {
		Settings s = new Settings(app(), false);
		s.read();
		return s;
	}

	@Test
	public void musicVolumeIsShownSetLiveAndSavedWhenLetGo() throws Exception {
		List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		// Every MediaPlayer the app creates is collected, so the volume set on the first one can
		// be read back; each source reports a 60000 ms duration with no preparation delay.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(60000, 0));
		// in English: German shows a decimal comma
		MainActivity activity = playScreen("language=EN\n", "music_1_en.mp3", "music_2_en.mp3", "music_3_en.mp3");
		// Playback starts first, so a player exists whose volume the seekbar can change live.
		activity.findViewById(R.id.main_buttonplay).performClick();
		activity.findViewById(R.id.button1).performClick();

		// 75 is the music default, shown as a percentage with two decimals.
		assertEquals("75.00%", text(activity, R.id.settings_label11));
		// one media file for music and voice: one volume
		assertEquals(activity.getString(R.string.txt_volume_singlemedia), text(activity, R.id.settings_label10));
		// With one volume there is no second seekbar or label; they are INVISIBLE, so they keep
		// their layout space.
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.settings_seekbar2).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.settings_label12).getVisibility());
		SeekBar music = (SeekBar)activity.findViewById(R.id.settings_seekbar1);
		// Moving to 50 updates the label and the player's volume at once: 50 becomes 0.5.
		music.setProgress(50);
		assertEquals("50.00%", text(activity, R.id.settings_label11));
		assertEquals(0.5f, shadowOf(players.get(0)).getLeftVolume(), 0.001f);
		// The move is not stored yet; the file still holds 75 until the drag ends.
		assertEquals(75, saved().getMusic());
		// The shadow hands back the listener so the end of a drag can be simulated, and only then
		// is 50 written.
		shadowOf(music).getOnSeekBarChangeListener().onStopTrackingTouch(music);
		assertEquals(50, saved().getMusic());
	}

	@Test
	public void counterIsShownAndReset() throws Exception {
		// The count follows the label15 text with an X suffix, so count=2 reads ": 2X".
		MainActivity activity = settingsScreen("count=2\n");
		assertEquals(activity.getString(R.string.label15) + ": 2X", text(activity, R.id.settings_label15));
		activity.findViewById(R.id.settings_button10).performClick();
		assertEquals(activity.getString(R.string.label15) + ": 0X", text(activity, R.id.settings_label15));
		assertEquals(0, saved().getCount());
	}

	@Test
	public void skipBoxesAreSaved() throws Exception {
		MainActivity activity = settingsScreen("");
		// The closing box is GONE in the free variant; only the togo test expects it visible.
		assertEquals(View.GONE, activity.findViewById(R.id.settings_checkbox_closing).getVisibility());
		((CheckBox)activity.findViewById(R.id.settings_checkbox_exduktion)).setChecked(true);
		// Each box is stored on its own as 1: checking exduktion leaves intro at 0 here, unlike in
		// the togo variant.
		assertEquals(1, saved().getSkipExduktion());
		assertEquals(0, saved().getSkipIntro());
		((CheckBox)activity.findViewById(R.id.settings_checkbox_intro)).setChecked(true);
		assertEquals(1, saved().getSkipIntro());
	}

	@Test
	public void togoVariantCouplesTheSkipBoxesAndSavesClosing() throws Exception {
		MainActivity.apptype = EAppType.TOGORELAX;
		MainActivity activity = settingsScreen("");
		CheckBox intro = (CheckBox)activity.findViewById(R.id.settings_checkbox_intro);
		CheckBox exduktion = (CheckBox)activity.findViewById(R.id.settings_checkbox_exduktion);
		CheckBox closing = (CheckBox)activity.findViewById(R.id.settings_checkbox_closing);
		assertEquals(View.VISIBLE, closing.getVisibility());
		// In this variant the boxes are coupled one way each: checking exduktion also checks
		// intro, and unchecking intro also unchecks exduktion.
		exduktion.setChecked(true);
		assertTrue(intro.isChecked());
		intro.setChecked(false);
		assertFalse(exduktion.isChecked());
		closing.setChecked(true);
		// Read with true, since the false form does not store closing; 0 0 1 shows that the last
		// uncheck cleared both coupled boxes while closing stayed set.
		Settings s = new Settings(app(), true);
		s.read();
		assertEquals("0 0 1", s.getSkipIntro() + " " + s.getSkipExduktion() + " " + s.getSkipClosing());
	}

	@Test
	public void languageSwitchIsSavedAndRebuildsTheScreenInThatLanguage() throws Exception {
		MainActivity activity = settingsScreen("");
		// The screen starts in German, the default language; each radio click saves the choice and
		// rebuilds the screen, so the same button is relabelled at once.
		assertEquals("Zurücksetzen", text(activity, R.id.settings_button10));
		activity.findViewById(R.id.settings_radiobutton_en).performClick();
		assertEquals("EN", saved().getLanguage());
		assertEquals("Reset", text(activity, R.id.settings_button10));
		activity.findViewById(R.id.settings_radiobutton_de).performClick();
		assertEquals("DE", saved().getLanguage());
		assertEquals("Zurücksetzen", text(activity, R.id.settings_button10));
	}

	@Test
	public void reminderOpensTheCalendar() throws Exception {
		MainActivity activity = settingsScreen("");
		activity.findViewById(R.id.settings_button_reminder).performClick();
		// Robolectric records started activities instead of launching them, so the intent can be
		// checked: an edit action on a calendar event, with the reminder text as its title.
		Intent intent = shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_EDIT, intent.getAction());
		assertEquals("vnd.android.cursor.item/event", intent.getType());
		assertEquals(activity.getString(R.string.txt_reminder), intent.getStringExtra("title"));
	}

	@Test
	public void forceDownloadResetsTheDownloadAndShowsTheLanguageScreen() throws Exception {
		// A media file is supplied so the test can show that the click wipes it along with the
		// download and version files and opens the screen holding checkBox1.
		MainActivity activity = settingsScreen("", "music_1.mp3");
		activity.findViewById(R.id.settings_button_forcedownload).performClick();
		assertNotNull(activity.findViewById(R.id.checkBox1));
		assertFalse(file("download").exists());
		assertFalse(file("version").exists());
		assertFalse(file("music_1.mp3").exists());
	}

	@Test
	public void sendLogFileOffersTheLogInAChooser() throws Exception {
		newProcess();
		MainActivity activity = settingsScreen("");
		logged("Showing settings screen");
		activity.findViewById(R.id.settings_button_sendlogfile).performClick();
		Intent chooser = shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The send intent's data is the txt_logfiles text followed by the app name; its text must
		// be the start of the log file and hold the line logged above.
		assertEquals(activity.getString(R.string.txt_logfiles) + "getrelaxedfree", send.getData().toString());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Showing settings screen"));
		assertTrue(read(file("logfile")).startsWith(send.getStringExtra(Intent.EXTRA_TEXT)));
	}

	@Test
	public void settingsFileRoundTripsAndKeepsDefaultsForMissingUnknownOrBadLines() throws Exception {
		// Every field is given a non-default value, so the round trip proves each one is written
		// and read back; the comma list of preferred languages stays one value.
		Settings s = new Settings(app(), true);
		s.setMusic(10);
		s.setVocals(20);
		s.setCount(3);
		s.setSkipIntro(1);
		s.setSkipExduktion(1);
		s.setSkipClosing(1);
		s.setLanguage("EN");
		s.setPreferredLanguages("DE,EN");
		s.write();
		Settings back = new Settings(app(), true);
		back.read();
		assertEquals("10 20 3 1 1 1 EN DE,EN", back.getMusic() + " " + back.getVocals() + " " + back.getCount() + " " + back.getSkipIntro() + " "
				+ back.getSkipExduktion() + " " + back.getSkipClosing() + " " + back.getLanguage() + " " + back.getPreferredLanguages());
		// only the togo variant stores closing
		new Settings(app(), false).write();
		assertFalse(read(file("settings")).contains("skipclosing"));

		// Traced: color is unknown and skipped, and vocals becomes 30. Because loud is not a
		// number, music keeps 75 and the count=9 line after it is never taken, leaving count 0 and
		// language DE.
		write(file("settings"), "color=red\nvocals=30\nmusic=loud\ncount=9\n");
		Settings bad = new Settings(app(), false);
		bad.read();
		// lines before a bad number are taken, the rest keep their defaults
		assertEquals("75 30 0 DE", bad.getMusic() + " " + bad.getVocals() + " " + bad.getCount() + " " + bad.getLanguage());
	}
}
