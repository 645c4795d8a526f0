/*
 * Plays sessions on the play screen and on the Player alone, with the main looper's clock standing
 * in for time. Every media file reports one minute, so play(n) moves playback forward n seconds.
 * Tests check the position text, the play, pause and stop buttons, pausing by button and by audio
 * focus, the session counter saved in settings, and which segments the skip settings leave out.
 */
package com.dalrilin.getrelaxedfree;

import static com.dalrilin.getrelaxedfree.Host.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrilin.libgetonapps.IPlayer;
import com.dalrilin.libgetonapps.Player;
import com.dalrilin.libgetonapps.Settings;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
	/** Each segment lasts a minute; the device's decoder would tell. */
	@Before
	public void segmentsOfAMinute() {
		// A duration of 60000 ms and a preparation delay of 0, for every data source.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(60000, 0));
	}

	private static void play(int seconds) {
		// idleFor advances the looper clock, running due callbacks and the shadow players'
		// progress.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	private static void position(MainActivity activity, String text) throws Exception {
		TextView position = (TextView)activity.findViewById(R.id.main_textView2);
		idleUntil(() -> position.getText().toString().equals(text));
	}

	private static int shown(MainActivity activity, int id) {
		return activity.findViewById(id).getVisibility();
	}

	@Test
	public void sessionPlaysPausesChainsItsSegmentsCountsAndEnds() throws Exception {
		// count=4 is the starting counter; three one-minute files give a total of 03:00.
		MainActivity activity = playScreen("count=4\n", "music_1.mp3", "music_2.mp3", "music_3.mp3");
		activity.findViewById(R.id.main_buttonplay).performClick();
		assertEquals(View.INVISIBLE, shown(activity, R.id.main_buttonplay));
		assertEquals(View.VISIBLE, shown(activity, R.id.main_buttonstop));
		assertEquals(View.VISIBLE, shown(activity, R.id.main_buttonpause));
		play(10);
		position(activity, "00:10 / 03:00");

		ImageView pause = (ImageView)activity.findViewById(R.id.main_buttonpause);
		pause.performClick();
		assertEquals(R.drawable.play2, shadowOf(pause.getDrawable()).getCreatedFromResId());
		// While paused, the text reads 00:00. After resuming it shows 00:10 again, so the 30
		// paused seconds are not counted.
		play(30);
		position(activity, "00:00 / 03:00");
		pause.performClick();
		assertEquals(R.drawable.pause, shadowOf(pause.getDrawable()).getCreatedFromResId());
		position(activity, "00:10 / 03:00");

		// 10 + 55 = 65 seconds gives 01:05 in the second segment, and another 60 gives 02:05.
		play(55);
		position(activity, "01:05 / 03:00");
		play(60);
		position(activity, "02:05 / 03:00");
		// By 02:05 the saved counter has gone from 4 to 5.
		Settings settings = new Settings(activity, false);
		settings.read();
		assertEquals(5, settings.getCount());
		// Another minute passes the 03:00 end, so the session ends, label2 shows and the buttons
		// reset.
		play(60);
		position(activity, activity.getString(R.string.label2));
		assertEquals(View.VISIBLE, shown(activity, R.id.main_buttonplay));
		assertEquals(View.INVISIBLE, shown(activity, R.id.main_buttonstop));
		assertEquals(View.INVISIBLE, shown(activity, R.id.main_buttonpause));
	}

	@Test
	public void stopReturnsToThePlayButton() throws Exception {
		// language=EN plays the "_en" files.
		MainActivity activity = playScreen("language=EN\n", "music_1_en.mp3", "music_2_en.mp3", "music_3_en.mp3");
		activity.findViewById(R.id.main_buttonplay).performClick();
		play(10);
		position(activity, "00:10 / 03:00");
		activity.findViewById(R.id.main_buttonstop).performClick();
		assertEquals(View.VISIBLE, shown(activity, R.id.main_buttonplay));
		assertEquals(View.INVISIBLE, shown(activity, R.id.main_buttonpause));
		position(activity, activity.getString(R.string.label2));
	}

	@Test
	public void audioFocusLossPausesAndItsReturnContinues() throws Exception {
		MainActivity activity = playScreen("", "music_1.mp3", "music_2.mp3", "music_3.mp3");
		activity.findViewById(R.id.main_buttonplay).performClick();
		play(10);
		AudioManager.OnAudioFocusChangeListener focus =
				shadowOf((AudioManager)activity.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
		// A transient loss pauses just as the pause button does, and a gain resumes at the same
		// position.
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		ImageView pause = (ImageView)activity.findViewById(R.id.main_buttonpause);
		assertEquals(R.drawable.play2, shadowOf(pause.getDrawable()).getCreatedFromResId());
		position(activity, "00:00 / 03:00");
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertEquals(R.drawable.pause, shadowOf(pause.getDrawable()).getCreatedFromResId());
		position(activity, "00:10 / 03:00");
	}

	@Test
	public void playWithoutMediaFilesShowsTheNoMediaDialog() throws Exception {
		MainActivity activity = playScreen("");
		activity.findViewById(R.id.main_buttonplay).performClick();
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(activity.getString(R.string.txt_no_mediadata), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(View.VISIBLE, shown(activity, R.id.main_buttonplay));
		assertEquals(View.INVISIBLE, shown(activity, R.id.main_buttonstop));
		// a failed start leaves a player that can be released again
		Player player = new Player(activity, false);
		// With no media files, start returns false.
		assertFalse(player.start());
		player.release();
	}

	/** Plays a session on the Player alone and returns its events: the segment playing each minute, count and end. */
	private static List<String> segments(boolean togo, String settings, int count) throws Exception {
		// Writes music_1 to music_count as the segments.
		for (int i = 1; i <= count; i++) {
			write(file("music_" + i + ".mp3"), "audio");
		}
		write(file("settings"), settings);
		List<String> events = new ArrayList<String>();
		Player player = new Player(app(), togo);
		player.setInterface(new IPlayer() {
			public void onCounterIncreased(int count) {
				events.add("count " + count);
			}
			public void onSessionEnd() {
				events.add("end");
			}
		});
		assertTrue(player.start());
		while (!events.contains("end")) {
			// Position divided by 60000 is the index of the playing segment; ten events bound a
			// session that never ends.
			events.add("segment " + player.getCurrentPosition() / 60000);
			assertTrue(events.size() < 10);
			play(60);
		}
		return events;
	}

	@Test
	public void playerSkipsSegmentsAsSet() throws Exception {
		// Three segments with intro and exduction skipped leave only segment 1, then count and
		// end.
		assertEquals("[segment 1, count 1, end]", segments(false, "skipintro=1\nskipexduktion=1\n", 3).toString());
		// With togo and four segments, the skips start at segment 2; the count comes after it, and
		// closing segment 3 still plays.
		assertEquals("[segment 2, count 1, segment 3, end]", segments(true, "skipintro=1\nskipexduktion=1\nskipclosing=0\n", 4).toString());
		// count=1 without the intro skip plays segment 0, skips 1, plays 2, counts up to 2, then
		// skips 3 and ends.
		assertEquals("[segment 0, segment 2, count 2, end]", segments(true, "count=1\nskipexduktion=1\nskipclosing=1\n", 4).toString());
	}
}
