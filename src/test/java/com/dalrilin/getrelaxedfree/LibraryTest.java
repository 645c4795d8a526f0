/*
 * Tests library classes on their own, without the activity: the menu bar's touch handling, loading
 * the apps list, archive checksum and size, break points from the mediatags file, the background
 * log file and the XML document parser. Each test gets its own temporary root, which the local
 * content server serves. Tests write their input into that root or into the app's files folder.
 */
package com.dalrilin.getrelaxedfree;

import static com.dalrilin.getrelaxedfree.Host.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.dalrilin.libgetonapps.EXmlDocumentType;
import com.dalrilin.libgetonapps.IMore;
import com.dalrilin.libgetonapps.LogFile;
import com.dalrilin.libgetonapps.MD5Checker;
import com.dalrilin.libgetonapps.Menubar;
import com.dalrilin.libgetonapps.MoreApp;
import com.dalrilin.libgetonapps.MoreAppCategory;
import com.dalrilin.libgetonapps.More;
import com.dalrilin.libgetonapps.MusicBreakPoints;
import com.dalrilin.libgetonapps.QuestionAnswer;
import com.dalrilin.libgetonapps.SizeChecker;
import com.dalrilin.libgetonapps.XmlDocument;
import com.dalrilin.stubs.ContentServer;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
	@Rule
	public TemporaryFolder data = new TemporaryFolder();
	private ContentServer server;

	@Before
	public void startServer() throws Exception {
		server = ContentServer.start(data.getRoot());
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void menubarReportsTheTouchedItem() {
		Menubar bar = new Menubar(app());
		// The bar is laid out 500 px wide and 70 px high. The results fit items 100 px wide
		// counted from the left: x 350 gives index 3 and x 250 gives index 2.
		bar.layout(0, 0, 500, 70);
		// -1 marks "nothing selected yet"; the AtomicInteger lets a method reference receive the
		// index.
		AtomicInteger selected = new AtomicInteger(-1);
		bar.setInterface(selected::set);
		long now = SystemClock.uptimeMillis();
		// A down and an up at the same point make a tap; only the up reports a selection.
		bar.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 350, 30, 0));
		bar.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 350, 30, 0));
		assertEquals(3, selected.get());
		// a cancelled touch selects nothing, and the next tap counts
		bar.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 30, 0));
		// The cancel ends the touch at x 50 without selecting index 0, so the value stays 3 until
		// the next tap.
		bar.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 50, 30, 0));
		bar.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 250, 30, 0));
		bar.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 250, 30, 0));
		assertEquals(2, selected.get());
	}

	@Test
	public void moreLoadsTheOlderAppsList() throws Exception {
		// A non-ASCII comment checks that the bytes arrive unchanged in UTF-8.
		write(new File(data.getRoot(), "apps.xml"), "<records><!-- Grüße --></records>");
		AtomicReference<String> loaded = new AtomicReference<String>();
		More more = new More(app());
		more.setInterface(new IMore() {
			public boolean onMoreLoaded(String filename) {
				loaded.set(filename);
				return true;
			}
			public boolean onMoreCategoriesLoaded(String filename) {
				return false;
			}
		});
		// Loading runs in the background and calls back with a file name, so the test drains the
		// looper until the callback has stored one.
		more.load();
		idleUntil(() -> loaded.get() != null);
		assertEquals("<records><!-- Grüße --></records>", read(new File(loaded.get())));
	}

	@Test
	public void localAndRemoteArchiveChecksAgree() throws Exception {
		String archive = "PK archive bytes";
		// The same bytes on the server and in the files folder must give equal local and remote
		// MD5 values. 32 characters is the hex length of a 128-bit MD5.
		write(new File(data.getRoot(), APP + "/Archive.zip"), archive);
		write(file("Archive.zip"), archive);
		MD5Checker md5 = new MD5Checker(app());
		assertEquals(32, md5.getLocalMD5().length());
		assertEquals(md5.getLocalMD5(), md5.getRemoteMD5());
		// The remote size comes back as text; 16 ASCII characters give "16".
		assertEquals(Integer.toString(archive.length()), new SizeChecker(app()).getRemoteSize());
	}

	@Test
	public void musicBreakPointsComeFromTheMediatagsFile() throws Exception {
		// Each line holds a language, the intro point and the exduction point in seconds. DE's
		// 12.5 becomes 12500 ms and EN's 250 becomes 250000 ms; a language without a line, such as
		// FR, gives 0.
		write(file("mediatags"), "DE|12.5|300\nEN|10|250\n");
		assertEquals(12500, MusicBreakPoints.getSkipIntroPoint(app(), "DE"));
		assertEquals(250000, MusicBreakPoints.getExductionPoint(app(), "EN"));
		assertEquals(0, MusicBreakPoints.getSkipIntroPoint(app(), "FR"));
	}

	@Test
	public void logFileIsWrittenInTheBackground() throws Exception {
		// Dropping the singleton makes the log open on this test's files folder.
		newProcess();
		LogFile.getInstance(app()).WriteToLog("a line for the log");
		logged(" | a line for the log\n");
		// registerStats takes the block count, free blocks and available blocks. The external
		// path's 10 available blocks differ from the data folder's 40, so the result shows which
		// one is measured.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 50, 40);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 20, 10);
		assertEquals(10L * ShadowStatFs.BLOCK_SIZE, LogFile.getInstance(app()).getSDCARDAvailableSpace());
	}

	@Test
	public void xmlDocumentReadsItsThreeRecordKinds() throws Exception {
		// Only the record whose App is APP survives; the other app's record and the Pk-only record
		// are dropped.
		XmlDocument qa = new XmlDocument("<records>" + ScreensTest.question(APP, "Frage", "Question") + ScreensTest.question("other", "Andere", "Other")
				+ "<record><Pk>3</Pk></record></records>", EXmlDocumentType.QUESTIONSANSWER);
		assertTrue(qa.documentOk());
		ArrayList<QuestionAnswer> mine = qa.getQuestionAnswers(app());
		assertEquals(1, mine.size());
		// The helper appends "?" to questions and "!" to answers before Base64, so these texts
		// show which field was decoded.
		assertEquals("Frage?", mine.get(0).getQuestion("DE"));
		assertEquals("Question!", mine.get(0).getAnswer("EN"));

		// an app without its image is listed without one
		XmlDocument apps = new XmlDocument("<records><record><Pk>1</Pk></record>" + ScreensTest.moreApp("7", "calm", "1,2", "DE") + "</records>",
				EXmlDocumentType.APPS);
		assertTrue(apps.documentOk());
		// The first record holds only a Pk and no Image, so its bitmap is null.
		assertNull(apps.getMoreApps().get(0).getBitmap());
		MoreApp app = apps.getMoreApps().get(1);
		// getUrl gives the AndroidUrl value, not the second store URL that the helper also writes.
		assertEquals("http://store.example/calm", app.getUrl());
		assertEquals("1,2", app.getCategory());
		// The Image element is the app icon in Base64, which decodes to a bitmap.
		assertNotNull(app.getBitmap());

		XmlDocument categories = new XmlDocument("<records><record><Pk>4</Pk><Name>Ruhe</Name></record><record><Name>none</Name></record></records>",
				EXmlDocumentType.CATEGORIES);
		// The record without a Pk is dropped. The kept record has no Nr, which reads as "0".
		assertEquals(1, categories.getMoreAppsCategories().size());
		MoreAppCategory category = categories.getMoreAppsCategories().get(0);
		assertEquals("Ruhe", category.getName());
		assertEquals("0", category.getNr());
	}

	@Test
	public void badXmlDocumentsAreNotOk() {
		// Unclosed elements make the document fail its check, and the getter then returns an empty
		// list instead of throwing.
		XmlDocument broken = new XmlDocument("<records><record>", EXmlDocumentType.CATEGORIES);
		assertFalse(broken.documentOk());
		assertEquals(0, broken.getMoreAppsCategories().size());
	}
}
