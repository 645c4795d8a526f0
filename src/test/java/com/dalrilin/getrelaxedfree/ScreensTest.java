/*
 * Drives the screens behind the five menu-bar buttons, starting from the play screen:
 * highlighting, the info questions, the link buttons and the more-apps list grouped by category.
 * Setup writes version 3 and the info, categories and apps XML lists into the served root, then
 * opens the activity as after a finished download. The record builders are static so LibraryTest
 * can build the same XML. menu clicks a button by index and drains the looper.
 */
package com.dalrilin.getrelaxedfree;

import static com.dalrilin.getrelaxedfree.Host.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalrilin.stubs.ContentServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	@Rule
	public TemporaryFolder data = new TemporaryFolder();
	private ContentServer server;
	private MainActivity activity;

	/**
	 * getBytes without an argument uses the platform's default charset.
	 */
	static String b64(String s) {
		return Base64.getEncoder().encodeToString(s.getBytes());
	}

	/**
	 * The texts are Base64-encoded. The question gets "?" and the answer "!", so "Wie lange"
	 * yields "Wie lange?" and "Wie lange!".
	 */
	static String question(String app, String de, String en) {
		return String.format("<record><Pk>1</Pk><App>%s</App><Question>%s</Question><Answer>%s</Answer><Question_en>%s</Question_en><Answer_en>%s</Answer_en></record>",
				app, b64(de + "?"), b64(de + "!"), b64(en + "?"), b64(en + "!"));
	}

	static String category(String pk, String name, String nameEn) {
		// Pk and Nr receive the same value.
		return String.format("<record><Pk>%s</Pk><Nr>%s</Nr><Name>%s</Name><NameEn>%s</NameEn></record>", pk, pk, name, nameEn);
	}

	static String moreApp(String pk, String name, String category, String languages) throws Exception {
		// The icon is read relative to the working directory, so tests must run from the module's
		// folder.
		String image = Base64.getEncoder().encodeToString(Files.readAllBytes(new File("src/main/res/drawable/icon.png").toPath()));
		return String.format("<record><Pk>%s</Pk><Name1>%s</Name1><Image>%s</Image><Android>1</Android><AndroidUrl>http://store.example/%s</AndroidUrl>"
				+ "<AmazonUrl>http://amazon-store.example/%s</AmazonUrl><Category>%s</Category><Languages>%s</Languages></record>",
				pk, name, image, name, name, category, languages);
	}

	@Before
	public void startOnThePlayScreen() throws Exception {
		write(new File(data.getRoot(), APP + "/version"), "3");
		// The second question belongs to another app with a non-ASCII name; the info screen must
		// leave it out.
		write(new File(data.getRoot(), "info.xml"), "<records>" + question(APP, "Wie lange", "How long") + question("andere-äpp", "Andere", "Other") + "</records>");
		write(new File(data.getRoot(), "categories.xml"), "<records>" + category("1", "Schlaf", "Sleep") + category("2", "Ruhe", "Calm") + "</records>");
		// App 7 is in categories 1 and 2 with DE,EN; app 8 is in category 2 only, with DE.
		write(new File(data.getRoot(), "apps.xml"), "<records>" + moreApp("7", "both", "1,2", "DE,EN") + moreApp("8", "calm", "2", "DE") + "</records>");
		server = ContentServer.start(data.getRoot());
		activity = Host.playScreen("");
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private void menu(int item) throws Exception {
		// Indexes 0 to 4 map to button1 to button5: settings, info, play, links and more.
		activity.findViewById(new int[] { R.id.button1, R.id.button2, R.id.button3, R.id.button4, R.id.button5 }[item]).performClick();
		idleUntil(() -> true);
	}

	@Test
	public void menuBarSwitchesScreensAndHighlightsTheCurrentItem() throws Exception {
		int[] items = { R.id.button1, R.id.button2, R.id.button3, R.id.button4, R.id.button5 };
		int[] screens = { R.id.settings_seekbar1, R.id.info_RelativeLayout4, R.id.main_buttonplay, R.id.link_button1, R.id.more_RelativeLayout4 };
		int[] blue = { R.drawable.settings_blue, R.drawable.info_blue, R.drawable.play_blue, R.drawable.link_blue, R.drawable.moreapps_blue };
		// The order ends on 2 so the play screen is checked last. Each step checks the screen's
		// view, the #0099cc text colour, the blue icon drawn on top (compound drawable 1), and
		// that the next item, wrapping from 4 to 0, is white.
		for (int item : new int[] { 0, 1, 3, 4, 2 }) {
			menu(item);
			assertNotNull(activity.findViewById(screens[item]));
			TextView selected = (TextView)activity.findViewById(items[item]);
			assertEquals(Color.parseColor("#0099cc"), selected.getCurrentTextColor());
			assertEquals(blue[item], shadowOf(selected.getCompoundDrawables()[1]).getCreatedFromResId());
			assertEquals(Color.WHITE, ((TextView)activity.findViewById(items[(item + 1) % 5])).getCurrentTextColor());
		}
	}

	@Test
	public void infoShowsThisAppsQuestionsAndTheAnswerOnClick() throws Exception {
		menu(1);
		RelativeLayout questions = (RelativeLayout)activity.findViewById(R.id.info_RelativeLayout4);
		// The list fills after the download; one child shows that the other app's question was
		// dropped.
		idleUntil(() -> questions.getChildCount() > 0);
		assertEquals(1, questions.getChildCount());
		TextView q = (TextView)questions.getChildAt(0);
		assertEquals("Wie lange?", q.getText().toString());
		q.performClick();
		assertEquals("Wie lange!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// info.xml is stored in the files folder byte for byte as served.
		assertEquals(read(new File(data.getRoot(), "info.xml")), read(file("info.xml")));
	}

	@Test
	public void infoWithoutAListShowsTheCouldNotLoadDialog() throws Exception {
		// Without info.xml on the server the list cannot load.
		new File(data.getRoot(), "info.xml").delete();
		menu(1);
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(activity.getString(R.string.txt_couldnotloadinfo), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void linksOpenTheirIntentsThroughAChooser() throws Exception {
		menu(3);
		// The third link is the evaluation mailto with "&body=" and the body text appended.
		String[] expected = { activity.getString(R.string.txt_linkappstore), activity.getString(R.string.txt_linkfacebook),
				activity.getString(R.string.txt_mailtoeval) + "&body=" + activity.getString(R.string.txt_bodyevalappstore),
				activity.getString(R.string.txt_mailtofeedback) };
		int[] buttons = { R.id.link_button1, R.id.link_button2, R.id.link_button3, R.id.link_button4 };
		for (int i = 0; i < 4; i++) {
			activity.findViewById(buttons[i]).performClick();
			// Each click starts a chooser that wraps a VIEW intent for the link.
			Intent chooser = shadowOf(app()).getNextStartedActivity();
			assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
			Intent link = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(Intent.ACTION_VIEW, link.getAction());
			assertEquals(expected[i], link.getData().toString());
		}
	}

	private LinearLayout apps(LinearLayout categories, int index) {
		// Each category view holds its own layout of apps.
		return (LinearLayout)categories.getChildAt(index).findViewById(R.id.more_layout_apps);
	}

	@Test
	public void moreAppsListsTheAppsUnderTheirCategoriesAndOpensThem() throws Exception {
		menu(4);
		LinearLayout categories = (LinearLayout)activity.findViewById(R.id.more_RelativeLayout4);
		// Two categories, the second holding both apps, because app 7 is in 1 and 2 and app 8 only
		// in 2.
		idleUntil(() -> categories.getChildCount() == 2 && apps(categories, 1).getChildCount() == 2);
		assertEquals("Schlaf", ((TextView)categories.getChildAt(0).findViewById(R.id.textView1)).getText().toString());
		assertEquals(1, apps(categories, 0).getChildCount());
		View both = apps(categories, 1).getChildAt(0);
		View calm = apps(categories, 1).getChildAt(1);
		assertEquals("calm", ((TextView)calm.findViewById(R.id.textView1)).getText().toString());
		// imageView3 is visible for "both" (DE,EN) and invisible for "calm" (DE only).
		assertEquals(View.VISIBLE, both.findViewById(R.id.imageView3).getVisibility());
		assertEquals(View.INVISIBLE, calm.findViewById(R.id.imageView3).getVisibility());
		ImageView image = (ImageView)calm.findViewById(R.id.imageView1);
		assertNotNull(image.getDrawable());

		image.performClick();
		// The first click opens the AndroidUrl.
		assertEquals("http://store.example/calm", shadowOf(app()).getNextStartedActivity().getData().toString());
		// nothing on the device can open it
		shadowOf(app()).checkActivities(true);
		image.performClick();
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(activity.getString(R.string.txt_missing_amazonapp), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void moreAppsKeepsCharactersThatSpanTwoReads() throws Exception {
		// long enough for several reads, each likely to end inside a character
		String name = "Ruhe " + "€".repeat(16000);
		// Each € takes three bytes in UTF-8, so 16000 of them give about 48000 bytes for both the
		// category and the app name.
		write(new File(data.getRoot(), "categories.xml"), "<records>" + category("1", name, "Calm") + "</records>");
		write(new File(data.getRoot(), "apps.xml"), "<records>" + moreApp("7", name, "1", "DE") + "</records>");
		menu(4);
		LinearLayout categories = (LinearLayout)activity.findViewById(R.id.more_RelativeLayout4);
		idleUntil(() -> categories.getChildCount() == 1 && apps(categories, 0).getChildCount() == 1);
		// An exact match fails if any character split across reads was decoded wrongly.
		assertEquals(name, ((TextView)categories.getChildAt(0).findViewById(R.id.textView1)).getText().toString());
		assertEquals(name, ((TextView)apps(categories, 0).getChildAt(0).findViewById(R.id.textView1)).getText().toString());
	}

	@Test
	public void moreAppsWithABrokenListShowsTheCouldNotLoadDialog() throws Exception {
		// An unclosed record makes the categories list unreadable.
		write(new File(data.getRoot(), "categories.xml"), "<records><record>");
		menu(4);
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(activity.getString(R.string.txt_couldnotloadapps), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
