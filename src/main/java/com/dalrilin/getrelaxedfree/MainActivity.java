/*
 * Runs a single-activity audio-session app that swaps whole screens with setContentView: language
 * choice, download progress, play controls, settings, info, links and more apps. On create,
 * DownloadChecker decides between two paths. If the media are complete, a background thread asks
 * VersionChecker for a newer set. Otherwise the language screen leads through CheckWLan to the
 * Downloader service, and download callbacks later reload the play screen. Menubar taps go through
 * loadAll, where index 0 is settings, 1 info, 2 play, 3 links and 4 more apps. Playback state in
 * m_appstate and m_pausedbyaudiofocus is shared by the button, audio-focus and player callbacks
 * and by stop(), while library callbacks post their view work to m_handler.
 */
package com.dalrilin.getrelaxedfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.dalrilin.libgetonapps.ButtonQA;
import com.dalrilin.libgetonapps.DialogUtils;
import com.dalrilin.libgetonapps.DownloadChecker;
import com.dalrilin.libgetonapps.Downloader;
import com.dalrilin.libgetonapps.EAppState;
import com.dalrilin.libgetonapps.EAppType;
import com.dalrilin.libgetonapps.EXmlDocumentType;
import com.dalrilin.libgetonapps.FileUtils;
import com.dalrilin.libgetonapps.IDownloadChecker;
import com.dalrilin.libgetonapps.IInfo;
import com.dalrilin.libgetonapps.IMenubar;
import com.dalrilin.libgetonapps.IMore;
import com.dalrilin.libgetonapps.IPlayer;
import com.dalrilin.libgetonapps.IVersionChecker;
import com.dalrilin.libgetonapps.Info;
import com.dalrilin.libgetonapps.LogFile;
import com.dalrilin.libgetonapps.Menubar2;
import com.dalrilin.libgetonapps.More2;
import com.dalrilin.libgetonapps.MoreApp;
import com.dalrilin.libgetonapps.MoreAppCategory;
import com.dalrilin.libgetonapps.Player;
import com.dalrilin.libgetonapps.QuestionAnswer;
import com.dalrilin.libgetonapps.Settings;
import com.dalrilin.libgetonapps.StoreDecider;
import com.dalrilin.libgetonapps.TogoChecker;
import com.dalrilin.libgetonapps.VersionChecker;
import com.dalrilin.libgetonapps.WLanChecker;
import com.dalrilin.libgetonapps.XmlDocument;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Holds every screen and listener in one instance, so replacing the layout discards the old views
 * but not this state. Any listener that touches a view must look it up again on the current layout
 * and tolerate null.
 */
public class MainActivity extends Activity {
	/**
	 * Set as the first step of onCreate and then used by nearly every member as Context or cast
	 * back to MainActivity or Activity. It is null until onCreate runs, so no listener or library
	 * call may fire before that.
	 */
	public static Context me = null;
	/**
	 * Passed to TogoChecker.IsTogo, WLanChecker and the Downloader intent; the Togo result enables
	 * the closing checkbox and links the intro and exduktion checkboxes.
	 */
	public static EAppType apptype = EAppType.GETRELAXEDFREE;
	/**
	 * One of Stopped, Playing or Paused. The play screen rebuild in loadAll(2, true) reads it to
	 * choose which buttons show, and the pause button and audio-focus listener read it to decide
	 * between pause and continue.
	 */
	private EAppState m_appstate = EAppState.Stopped;
	/**
	 * A new thread is created on each successful start(); stop() clears its flag and joins it.
	 */
	private GuiThread m_guithread = null;
	/**
	 * True only after a focus loss paused a playing session, so a later focus gain resumes just
	 * that case; a pause by the user clears it.
	 */
	private boolean m_pausedbyaudiofocus = false;
	/**
	 * Raised while loadAll(0) fills the settings widgets. Checking a language radio button there
	 * would otherwise run m_languagechangedlistener, which writes settings and calls loadAll(0)
	 * again.
	 */
	public boolean m_loading = false;
	/**
	 * Created in onCreate and used again by CheckWLan and the force-download button.
	 */
	private DownloadChecker m_downloadchecker = null;
	private VersionChecker m_versionchecker = null;
	/**
	 * Created lazily on the first visit to the more apps screen and kept for later visits; m_info
	 * below follows the same rule for the info screen.
	 */
	private More2 m_more = null;
	private Info m_info = null;
	/**
	 * Stays null until the first successful audio-focus grant in start(); the seek bar listeners
	 * only change volume once it exists.
	 */
	private Player m_player = null;
	/**
	 * Player callbacks: a session end sets Stopped and calls stop(true), so the play button
	 * returns and the stop and pause buttons hide.
	 */
	private IPlayer m_playerinterface = new IPlayer() {
		@Override
		public void onSessionEnd() {
			MainActivity ma = (MainActivity)me;
			ma.m_appstate = EAppState.Stopped;
			ma.stop(true);
		}
		@Override
		public void onCounterIncreased(int count) {
			TextView v = (TextView)MainActivity.this.findViewById(R.id.settings_label15);
			if(v != null) {
				v.setText(R.string.label15);
				// The base label is set first and the count appended after, so repeated calls
				// never pile up; count 3 shows the label followed by ": 3X". The null check
				// matters because the label exists only on the settings screen.
				v.setText(v.getText() + String.format(": %dX", count));
			}
		}
		
	};
	/**
	 * Download callbacks all post their work to m_handler instead of touching views where they are
	 * called.
	 */
	private IDownloadChecker m_dlcintfc = new IDownloadChecker() {
		@Override
		public void onAfterDownload() {
			Runnable r = new Runnable(){
				@Override
				public void run() {
					// Success opens the play screen with buttons enabled, so the user can start a
					// session at once.
					MainActivity.this.loadAll(2, true);
				}
			};
			m_handler.post(r);
		}
		@Override
		public void onAfterDownloadError() {
			Runnable r = new Runnable(){
				@Override
				public void run() {
					// Show the error dialog
					DialogUtils.ShowError(m_handler, (Activity)me, R.string.txt_errordownload);
					// After the error dialog the settings screen opens, which holds the
					// force-download button for another attempt.
					MainActivity.this.loadAll(0, false);
				}
			};
			m_handler.post(r);
		}
		@Override
		public void onProgress(final String text) {
			Runnable r = new Runnable(){
				@Override
				public void run() {
					// The lookup may fail when the user has moved to another screen through the
					// menubar during the download, so the text is only set when the view exists.
					TextView v2 = (TextView)MainActivity.this.findViewById(R.id.main_downloading2);
					if(v2 != null) {
						v2.setText(text);
					}
				}
			};
			m_handler.post(r);
		}
	};
	/**
	 * Answers the check started by VersionCheckerThread in onCreate, and both branches post to
	 * m_handler. True hides play, shows the progress bar and goes through CheckWLan to a new
	 * download. False sets up the play screen much like loadAll(2, true), but without reading
	 * m_appstate.
	 */
	IVersionChecker m_versioncheckerinterface = new IVersionChecker() {
		@Override
		public void onNewVersionAvailable(boolean available) {
			if(available) {
				// We have a new version of media files, lets download
				Runnable r = new Runnable(){
					@Override
					public void run() {
						LogFile.getInstance(me).WriteToLog("A new version of the media files is available, showing download");
						// These views come from activity_main, which onCreate set before starting
						// the version check.
						ImageView b1 = (ImageView)findViewById(R.id.main_buttonplay);
						b1.setVisibility(View.INVISIBLE);
						ProgressBar pb = (ProgressBar)findViewById(R.id.main_progressbar1);
						pb.setVisibility(View.VISIBLE);
						CheckWLan();
					}
				};
				m_handler.post(r);
			}
			else {
				// No new versions of media files available, we can start the playing screen
				Runnable r = new Runnable(){
					@Override
					public void run() {
						LogFile.getInstance(me).WriteToLog("No new version of the media files is available, showing play screen");
						ImageView b1 = (ImageView)findViewById(R.id.main_buttonplay);
						b1.setVisibility(View.VISIBLE);

						b1 = (ImageView)findViewById(R.id.main_buttonplay);
						b1.setOnClickListener(m_playclicklistener);
						ImageView b2 = (ImageView)findViewById(R.id.main_buttonstop);
						b2.setOnClickListener(m_playclicklistener);
						ImageView b3 = (ImageView)findViewById(R.id.main_buttonpause);
						b3.setOnClickListener(m_playclicklistener);

						Menubar2 bar = (Menubar2)findViewById(R.id.menubar1);
						// Index 2 is the play case of loadAll; setting the interface after the
						// selection lets later taps route through m_menuintfc.
						bar.setSelection(2); // Play
						bar.setInterface(m_menuintfc);

						ProgressBar pb = (ProgressBar)findViewById(R.id.main_progressbar1);
						pb.setVisibility(View.INVISIBLE);

						TextView v1 = (TextView)MainActivity.this.findViewById(R.id.main_downloading);
						v1.setVisibility(View.INVISIBLE);
						TextView v2 = (TextView)MainActivity.this.findViewById(R.id.main_downloading2);
						v2.setVisibility(View.INVISIBLE);

						ImageView icon = (ImageView)MainActivity.this.findViewById(R.id.main_icon);
						icon.setImageDrawable(getResources().getDrawable(R.drawable.icon));
					}
				};
				m_handler.post(r);
			}
		}
	};
	/**
	 * Click handler of the language screen. It builds a comma list from the two checkboxes: only
	 * DE gives "DE", only EN gives "EN", both give "DE,EN" and neither gives an empty string. The
	 * list is saved as the preferred languages that CheckWLan passes to the Downloader.
	 */
	private OnClickListener m_languageselected = new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			CheckBox de = (CheckBox)MainActivity.this.findViewById(R.id.checkBox1);
			CheckBox en = (CheckBox)MainActivity.this.findViewById(R.id.checkBox2);
			String preferedLang = "";
			if(de.isChecked()) {
				preferedLang = "DE";
			}
			if(en.isChecked()) {
				if(preferedLang.length() <= 0) {
					preferedLang = "EN";
				}
				else {
					preferedLang += ",EN";
				}
			}
			Settings s = new Settings(me, TogoChecker.IsTogo(MainActivity.apptype));
			s.read();
			s.setPreferredLanguages(preferedLang);
			s.write();
			// Ok final step --> Exchange screen with downloading screen
			MainActivity.this.setContentView(R.layout.activity_main);
			LogFile.getInstance(me).WriteToLog("Media files need to be downloaded. Proceeding...");
			ImageView b1 = (ImageView)MainActivity.this.findViewById(R.id.main_buttonplay);
			b1.setVisibility(View.INVISIBLE);
			ProgressBar pb = (ProgressBar)MainActivity.this.findViewById(R.id.main_progressbar1);
			pb.setVisibility(View.VISIBLE);
			CheckWLan();

		}
	};
	/**
	 * Every menubar tap reloads a screen with enabled true, including during a download.
	 */
	private IMenubar m_menuintfc = new IMenubar() {
		@Override
		public void onItemSelect(int index) {
			loadAll(index, true);
		}
	};
	/**
	 * Attached only to the English radio button in loadAll(0). That button's state decides the
	 * saved language: checked saves EN, anything else saves DE. loadAll(0) then reapplies the
	 * locale and rebuilds the settings screen in the new language.
	 */
	private OnCheckedChangeListener m_languagechangedlistener = new OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Skips the programmatic setChecked calls made while the settings screen is being
			// built.
			if(!m_loading) {
				RadioButton radioButtonLangEn = (RadioButton)findViewById(R.id.settings_radiobutton_en);
				if(radioButtonLangEn != null){
					// Reading settings
					Settings s = new Settings(me, TogoChecker.IsTogo(MainActivity.apptype));
					s.read();
					if(radioButtonLangEn.isChecked() == true){
						s.setLanguage("EN");
						LogFile.getInstance(me).WriteToLog("User changed language to EN");
					}
					else{
						s.setLanguage("DE");
						LogFile.getInstance(me).WriteToLog("User changed language to DE");
					}
					s.write();
					loadAll(0, true);
				}
			}
		}
	};
	/**
	 * Saves the intro choice as 1 or 0. In Togo mode, unchecking also unchecks the exduktion box,
	 * and that setChecked runs m_exductionchangedlistener, which writes its own Settings copy. s
	 * was read before that, so it sets both values again before its final write, which is the last
	 * one.
	 */
	private OnCheckedChangeListener m_introchangedlistener = new OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			Settings s = new Settings(me, TogoChecker.IsTogo(MainActivity.apptype));
			s.read();
			if(isChecked) {
				s.setSkipIntro(1);
				LogFile.getInstance(me).WriteToLog("User changed skipintro to true");
			}
			else {
				s.setSkipIntro(0);
				LogFile.getInstance(me).WriteToLog("User changed skipintro to false");

				if(TogoChecker.IsTogo(MainActivity.apptype)) {
					// When we are unchecking Einleitung, uncheck Exduktion as well
					CheckBox checkBoxExduction = (CheckBox)findViewById(R.id.settings_checkbox_exduktion);
					checkBoxExduction.setChecked(false);
					s.setSkipIntro(0);
					s.setSkipExduktion(0);
				}
			}
			s.write();
		}
	};
	/**
	 * Saves the exduktion choice as 1 or 0. In Togo mode, checking it also checks the intro box,
	 * which runs the intro listener and its write. s then sets skipIntro to 1 so its later write
	 * keeps the pair consistent: exduktion checked implies intro checked.
	 */
	private OnCheckedChangeListener m_exductionchangedlistener = new OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			Settings s = new Settings(me, TogoChecker.IsTogo(MainActivity.apptype));
			s.read();
			if(isChecked) {
				s.setSkipExduktion(1);
				LogFile.getInstance(me).WriteToLog("User changed skipwakeup to true");

				if(TogoChecker.IsTogo(MainActivity.apptype)) {
					// When we are ckecking Exduktion, also check Einleitung
					CheckBox checkBoxIntro = (CheckBox)findViewById(R.id.settings_checkbox_intro);
					checkBoxIntro.setChecked(true);
					s.setSkipIntro(1);
				}
			}
			else {
				s.setSkipExduktion(0);
				LogFile.getInstance(me).WriteToLog("User changed skipwakeup to false");
			}
			s.write();
		}
	};
	/**
	 * Wired up only in Togo mode by loadAll(0); it saves 1 when checked and 0 otherwise.
	 */
	private OnCheckedChangeListener m_closingchangedlistener = new OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			Settings s = new Settings(me, TogoChecker.IsTogo(MainActivity.apptype));
			s.read();
			if(isChecked) {
				s.setSkipClosing(1);
				LogFile.getInstance(me).WriteToLog("User changed skipclosing to true");
			}
			else {
				s.setSkipClosing(0);
				LogFile.getInstance(me).WriteToLog("User changed skipclosing to false");
			}
			s.write();
		}
	};
	/**
	 * Resets the download state and shows the language screen, so the user takes the same path as
	 * a first install: language choice, Wi-Fi check, download.
	 */
	private OnClickListener m_forcedlclicklistener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			LogFile.getInstance(me).WriteToLog("User decided to force download all mediafiles");
			m_downloadchecker.resetdownload();
			MainActivity.this.setContentView(R.layout.activity_language);
			Button button = (Button)MainActivity.this.findViewById(R.id.button1);
			button.setOnClickListener(m_languageselected);
		}
	};
	/**
	 * Sends the log through a chooser. It purges the log and resolves its path into fileInfo,
	 * whose second entry is the file path, then reads it under ManualLock. The text goes into
	 * EXTRA_TEXT of a VIEW intent built from txt_logfiles plus the app name. Any exception is
	 * kept, and it is logged only after ManualUnlock in finally, so the log write is not blocked
	 * by the lock.
	 */
	private OnClickListener m_sendlogfileclicklistener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Exception lastException = null;
			try {
				LogFile.getInstance(me).WriteToLog("User decided to send logfile to acme-soft");
				LogFile.getInstance(me).purge();
				ArrayList<String> fileInfo = new ArrayList<String>();
				FileUtils.GetDirAndFilename(me, "logfile", fileInfo);
				
				LogFile.getInstance(me).ManualLock();
				
				File f = new File(fileInfo.get(1));
				String content = "";
				// An unreadable file leaves content empty, and the intent is still sent.
				if(f.canRead()) {
					FileInputStream fs = new FileInputStream(f);
					// The file is read in 4096-byte chunks until read returns -1; each chunk is
					// decoded on its own and appended.
					byte[] buf = new byte[4096];
					while(true) {
						int read = fs.read(buf, 0, buf.length);
						if(read > -1) {
							content += new String(buf, 0, read);
						}
						else {
							fs.close();
							break;
						}
					}
				}
				
				String body = String.format("%s%s", getResources().getString(R.string.txt_logfiles), FileUtils.getAppName(me));
				Intent browserintent = new Intent( Intent.ACTION_VIEW , Uri.parse(body) );
				browserintent.putExtra(android.content.Intent.EXTRA_TEXT, content);
				me.startActivity(Intent.createChooser(browserintent, getResources().getString(R.string.txt_chooseapp)));
			}
			catch(Exception e) {
				lastException = e;
			}
			finally {
				LogFile.getInstance(me).ManualUnlock();
				if(lastException != null) {
					LogFile.getInstance(me).WriteToLog(String.format("MainActivity.m_sendlogfileclicklistener threw exception: %s", lastException.toString()));
				}
			}
		}
	};
	/**
	 * Opens a calendar edit screen for an event starting now and lasting one hour (60*60*1000 =
	 * 3,600,000 ms). The rrule extra makes it repeat daily, and the title comes from txt_reminder.
	 */
	private OnClickListener m_reminderclicklistener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			LogFile.getInstance(me).WriteToLog("User planning a reminder");
			Calendar cal = Calendar.getInstance();        
			
			Intent intent = new Intent(Intent.ACTION_EDIT);
			intent.setType("vnd.android.cursor.item/event");
			intent.putExtra("beginTime", cal.getTimeInMillis());
			intent.putExtra("allDay", false);
			//Add repeating rule:
			intent.putExtra("rrule", "FREQ=DAILY");
			intent.putExtra("endTime", cal.getTimeInMillis()+60*60*1000);
			intent.putExtra("title", getResources().getString(R.string.txt_reminder));
			startActivity(intent);   
		}
	};
	/**
	 * Sets the saved count to 0 and rewrites the count label, which then reads the base label
	 * followed by ": 0X".
	 */
	private OnClickListener m_resetclicklistener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Settings settings = new Settings(me, TogoChecker.IsTogo(MainActivity.apptype));
			settings.read();
			settings.setCount(0);
			settings.write();
			TextView label15 = (TextView)findViewById(R.id.settings_label15);
			if(label15 != null) {
				label15.setText(R.string.label15);
				label15.setText(label15.getText() + String.format(": %dX", settings.getCount()));
			}
			LogFile.getInstance(me).WriteToLog("User clicked resetall");
		}
	};
	/**
	 * While dragging, the label and the live player volume follow the bar. The value is saved only
	 * when the touch ends, so one drag makes one settings write.
	 */
	private OnSeekBarChangeListener m_musicseekbarchanged = new OnSeekBarChangeListener() {
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			Settings settings = new Settings(me, TogoChecker.IsTogo(MainActivity.apptype));
			settings.read();
			settings.setMusic(seekBar.getProgress());
			settings.write();
			LogFile.getInstance(me).WriteToLog("User changed volume of music");
		}
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {}
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			TextView label11 = (TextView)findViewById(R.id.settings_label11);
			if(label11 != null) {
				// The progress is shown with two decimals, so 75 becomes "75.00%". The volume is
				// applied only when this label exists, as channel 0 at progress/100, so 75 gives
				// 0.75.
				label11.setText(String.format("%2.2f%%", (float)progress));
				if(m_player != null) {
					m_player.setVolume(0, (float)progress / 100);
				}
			}
		}
	};
	/**
	 * Same scheme as the music bar, but for the vocals value and player channel 1; loadAll(0)
	 * hides this bar when single media is needed.
	 */
	private OnSeekBarChangeListener m_vocalsseekbarchanged = new OnSeekBarChangeListener() {
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			Settings settings = new Settings(me, TogoChecker.IsTogo(MainActivity.apptype));
			settings.read();
			settings.setVocals(seekBar.getProgress());
			settings.write();
			LogFile.getInstance(me).WriteToLog("User changed volume of vocals");
		}
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {}
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			TextView label13 = (TextView)findViewById(R.id.settings_label13);
			if(label13 != null) {
				label13.setText(String.format("%2.2f%%", (float)progress));
				if(m_player != null) {
					m_player.setVolume(1, (float)progress / 100);
				}
			}
		}
	};

	/**
	 * Handles the downloaded info file. It reads the whole file into one char buffer sized by its
	 * byte length, parses it as a QUESTIONSANSWER document and hands the list to updateQuestions.
	 * An empty or null filename, an I/O error or a failed parse all end in the log entry and the
	 * couldNotLoadInfo dialog; a null filename throws a NullPointerException from contentEquals.
	 */
	private IInfo m_infointfc = new IInfo() {
		@Override
		public void onInfoLoaded(String filename) {
			LogFile.getInstance(me).WriteToLog("Infos were loaded from the webserver");
			try {
				if(filename.contentEquals("") == true) {
					throw new Exception("Filename was empty!");
				}
				File f = new File(filename);
				FileReader r = new FileReader(f);
				// The file holds UTF-8, so there may be fewer chars than bytes.
				char[] buf = new char[(int)f.length()];
				int length = r.read(buf);
				r.close();
				String content = String.copyValueOf(buf, 0, length);
				XmlDocument xml = new XmlDocument(content, EXmlDocumentType.QUESTIONSANSWER);
				if(xml.documentOk() == false) {
					throw new Exception("Error while parsing XML document!");
				}
				ArrayList<QuestionAnswer> qa = xml.getQuestionAnswers(me);
				updateQuestions(qa);
				LogFile.getInstance(me).WriteToLog("Infos were updated on screen");
			}
			catch(Exception e) {
				LogFile.getInstance(me).WriteToLog(String.format("Exception in MainActivity.onInfoLoaded: %s", e.toString()));
				couldNotLoadInfo();
			}
		}
	};
	
	/**
	 * Both callbacks parse a downloaded XML file as onInfoLoaded does. They return true on
	 * success, or false after logging and showing couldNotLoadMore. Both fill
	 * more_RelativeLayout4, and apps are placed by matching category tags, so an app finds its
	 * place only if the category Runnable was posted to m_handler earlier.
	 */
	private IMore m_moreintfc = new IMore() {
		@Override
		public boolean onMoreLoaded(String filename) {
			boolean result = true;
			LogFile.getInstance(me).WriteToLog("More apps were loaded from the webserver");
			try {
				if(filename.contentEquals("") == true) {
					throw new Exception("Filename was empty!");
				}
				File f = new File(filename);
				FileReader r = new FileReader(f);
				// The file holds UTF-8, so there may be fewer chars than bytes.
				char[] buf = new char[(int)f.length()];
				int length = r.read(buf);
				r.close();
				String content = String.copyValueOf(buf, 0, length);
				XmlDocument xml = new XmlDocument(content, EXmlDocumentType.APPS);
				if(xml.documentOk() == false) {
					throw new Exception("Error while parsing XML document!");
				}
				ArrayList<MoreApp> ma = xml.getMoreApps();
				updateMoreApps(ma);
			}
			catch(Exception e) {
				LogFile.getInstance(me).WriteToLog(String.format("Exception in MainActivity.onMoreLoaded: %s", e.toString()));
				couldNotLoadMore();
				result = false;
			}
			return result;
		}
		@Override
		public boolean onMoreCategoriesLoaded(String filename) {
			LogFile.getInstance(me).WriteToLog("More apps categories were loaded from the webserver");
			boolean result = true;
			try {
				if(filename.contentEquals("") == true) {
					throw new Exception("Filename was empty!");
				}
				File f = new File(filename);
				FileReader r = new FileReader(f);
				// The file holds UTF-8, so there may be fewer chars than bytes.
				char[] buf = new char[(int)f.length()];
				int length = r.read(buf);
				r.close();
				String content = String.copyValueOf(buf, 0, length);
				XmlDocument xml = new XmlDocument(content, EXmlDocumentType.CATEGORIES);
				if(xml.documentOk() == false) {
					throw new Exception("Error while pasing XML document!");
				}
				ArrayList<MoreAppCategory> mac = xml.getMoreAppsCategories();
				updateMoreAppCategories(mac);
			}
			catch(Exception e) {
				LogFile.getInstance(me).WriteToLog(String.format("Exception in MainActivity.onMoreLoaded: %s", e.toString()));
				couldNotLoadMore();
				result = false;
			}
			return result;
		}
	};

	/**
	 * Created while the activity object is constructed, so posted Runnables run on that thread's
	 * looper, the one that owns the views.
	 */
	private Handler m_handler = new Handler();
	/**
	 * These lists are kept in fields so the posted Runnables read them; each update call replaces
	 * its list before posting.
	 */
	private ArrayList<QuestionAnswer> m_qalist = null;
	private ArrayList<MoreAppCategory> m_macatlist = null;
	private ArrayList<MoreApp> m_malist = null;

	/**
	 * Shows the question and answer stored on the tapped ButtonQA; the OK button only closes the
	 * dialog.
	 */
	private OnClickListener m_questionclicklistener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			ButtonQA qa = (ButtonQA)v;
			AlertDialog alertDialog = new AlertDialog.Builder(me).create();
			alertDialog.setTitle(qa.getQuestion());
			alertDialog.setMessage(qa.getAnswer());
			alertDialog.setButton(getResources().getString(R.string.txt_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					return;
				}
			});
			alertDialog.show();
			LogFile.getInstance(me).WriteToLog("User selected a question to be answered");
		}
	};
	/**
	 * Picks a target by button id. Button1 and button3 depend on StoreDecider's GOOGLEPLAY or
	 * AMAZON store type. If the type is neither, button1 gets no intent and nothing starts, while
	 * button3 still opens the mail link with an empty body. The click is logged in every case.
	 */
	private OnClickListener m_linkclicklistener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent browserintent = null;
			String body = "";
			Button b = (Button)v;
			switch(b.getId()) {
			case R.id.link_button1: // App in store
				switch(StoreDecider.getStoreType()) {
				case GOOGLEPLAY:
					browserintent = new Intent( Intent.ACTION_VIEW , Uri.parse(getResources().getString(R.string.txt_linkappstore)));
					break;
				case AMAZON:
					browserintent = new Intent( Intent.ACTION_VIEW , Uri.parse(getResources().getString(R.string.txt_linkamazonestore)));
					break;
				}
				break;
			case R.id.link_button2: // Facebook
				browserintent = new Intent(Intent.ACTION_VIEW,Uri.parse(getResources().getString(R.string.txt_linkfacebook)));
				break;
			case R.id.link_button3: // Evaluation
				switch(StoreDecider.getStoreType()) {
				case GOOGLEPLAY:
					body = getResources().getString(R.string.txt_bodyevalappstore);
					break;
				case AMAZON:
					body = getResources().getString(R.string.txt_bodyevalamazonestore);
					break;
				}
				// The evaluation body is appended to the txt_mailtoeval link after "&body=".
				browserintent = new Intent(Intent.ACTION_VIEW,Uri.parse(String.format("%s&body=%s", getResources().getString(R.string.txt_mailtoeval), body)));
				break;
			case R.id.link_button4: // Feedback
				browserintent = new Intent(Intent.ACTION_VIEW,Uri.parse(getResources().getString(R.string.txt_mailtofeedback)));
				break;
			}
			if(browserintent != null) {
				me.startActivity(Intent.createChooser(browserintent, getResources().getString(R.string.txt_chooseapp)));
			}
			LogFile.getInstance(me).WriteToLog("User selected a link");
		}
	};
	/**
	 * The tag holds the app URL set in updateMoreApps. Any exception, including no app able
	 * to handle the URL, shows the missing-app error.
	 */
	private OnClickListener m_appclicklistener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent browserintent;
			try {
				// Only views whose runtime class name contains "ImageView" open a link; a tap on
				// any other view is just logged.
				if(v.getClass().getName().contains("ImageView") == true) {
					ImageView iv = (ImageView)v;
					if(iv != null) {
						String url = iv.getTag().toString();
						browserintent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
						if(browserintent != null) {
							startActivity(browserintent);
						}
					}
				}
				LogFile.getInstance(me).WriteToLog("User selected an app from the more apps list");
			}
			catch(Exception e) {
				// Missing app dialog
				DialogUtils.ShowError(m_handler, (Activity)me, R.string.txt_missing_amazonapp);
			}
		}
	};

	/**
	 * Handles play, stop and pause. Play changes the buttons and state only when start() succeeds.
	 * Pause toggles between Playing and Paused and does nothing in Stopped.
	 */
	private OnClickListener m_playclicklistener = new OnClickListener() {
		/**
		 * 1. Schalte play aus, schalte stop an
		 * 2. Starte den player
		 */
		@Override
		public void onClick(View v) {
			// The clicked views were inflated by this activity, so their context is this instance.
			MainActivity ma = (MainActivity)v.getContext();
			ImageView b1 = (ImageView)findViewById(R.id.main_buttonplay);
			ImageView b2 = (ImageView)findViewById(R.id.main_buttonstop);
			ImageView b3 = (ImageView)findViewById(R.id.main_buttonpause);

			ImageView b = (ImageView)v;
			switch(b.getId()) {
			case R.id.main_buttonplay:
				LogFile.getInstance(me).WriteToLog("User clicked play");
				if(ma.start() == true) {
					b1.setVisibility(View.INVISIBLE);
					b2.setVisibility(View.VISIBLE);
					b3.setVisibility(View.VISIBLE);
					ma.m_appstate = EAppState.Playing;
				}
				break;
			case R.id.main_buttonstop:
				LogFile.getInstance(me).WriteToLog("User clicked stop");
				b1.setVisibility(View.VISIBLE);
				b2.setVisibility(View.INVISIBLE);
				b3.setVisibility(View.INVISIBLE);
				// The pause icon is reset here so that the next session starts with the pause
				// image and not play2.
				b3.setImageDrawable(getResources().getDrawable(R.drawable.pause));
				ma.m_appstate = EAppState.Stopped;
				ma.stop(false);
				break;
			case R.id.main_buttonpause:
				LogFile.getInstance(me).WriteToLog("User clicked pause");
				switch(ma.m_appstate) {
				case Playing:
					ma.m_appstate = EAppState.Paused;
					// Paused by the user, so a later focus gain does not continue.
					m_pausedbyaudiofocus = false;
					b3.setImageDrawable(getResources().getDrawable(R.drawable.play2));
					m_player.pause();
					break;
				case Paused:
					ma.m_appstate = EAppState.Playing;
					b3.setImageDrawable(getResources().getDrawable(R.drawable.pause));
					m_player.cont();
					break;
				}
				break;
			}
		}
	};
	/**
	 * Any focus change other than AUDIOFOCUS_GAIN, whether a permanent, transient or ducking loss,
	 * pauses a playing session and marks it paused by focus. The button view may be missing on
	 * other screens, so only the icon update is skipped; the player is still paused or continued.
	 */
	AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
		public void onAudioFocusChange(int focusChange) {
			LogFile.getInstance(me).WriteToLog("MainActivity.OnAudioFocusChangeListener() was signaled");
			ImageView b3 = (ImageView)findViewById(R.id.main_buttonpause);
			switch (focusChange) {
			case AudioManager.AUDIOFOCUS_GAIN:
				LogFile.getInstance(me).WriteToLog("MainActivity.OnAudioFocusChangeListener() signal was AUDIOFOCUS_GAIN, we can continue");
				// Playback resumes on gain only if it is paused and a focus loss has set
				// m_pausedbyaudiofocus. A pause by the user clears the flag.
				if(m_appstate == EAppState.Paused && m_pausedbyaudiofocus == true) {
					m_appstate = EAppState.Playing;
					if(b3 != null)
						b3.setImageDrawable(getResources().getDrawable(R.drawable.pause));
					m_player.cont();
				}
				break;
			default:
				LogFile.getInstance(me).WriteToLog("MainActivity.OnAudioFocusChangeListener() signal was not AUDIOFOCUS_GAIN, we pause");
				// Only a Playing session is paused here; a session that is already Paused or
				// Stopped keeps its state and flag.
				if(m_appstate == EAppState.Playing) {
					m_appstate = EAppState.Paused;
					if(b3 != null)
						b3.setImageDrawable(getResources().getDrawable(R.drawable.play2));
					m_player.pause();
					m_pausedbyaudiofocus = true;
				}
				break;
			}
		}
	};
	/**
	 * Treats the end of the music like a session end: the state becomes Stopped and stop(true)
	 * restores the play button.
	 */
	private OnCompletionListener m_musiccompletelistener = new OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			LogFile.getInstance(me).WriteToLog("Music was completed");
			MainActivity ma = (MainActivity)me;
			ma.m_appstate = EAppState.Stopped;
			ma.stop(true);
		}
	};
	
	/**
	 * Refreshes the time display by posting setPlayingText about every 500 ms, as five 100 ms
	 * sleeps. It checks m_running after each sleep, so a join in stop() waits at most about 100 ms
	 * plus the current iteration.
	 */
	private class GuiThread extends Thread {
		/**
		 * Volatile so the false written by stop() on another thread is seen by this loop.
		 */
		public volatile boolean m_running = true;
		@Override
		public void run() {
			super.run();
			while(m_running == true) {
				setPlayingText();
				for(int i=0;i<5;i++) {
					try {
						Thread.sleep(100, 0);
						if(m_running == false) {
							break;
						}
					} catch (InterruptedException ex) {
						// An interrupt is logged and ends only the current five-step wait; the
						// outer loop still runs while m_running is true.
						LogFile.getInstance(me).WriteToLog(String.format("Exception in GuiThread.run(): %s", ex.toString()));
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Runs the version check off the UI thread; the result comes back through
	 * m_versioncheckerinterface, which posts to m_handler.
	 */
	private class VersionCheckerThread extends Thread {
		@Override
		public void run() {
			super.run();
			m_versionchecker.NewVersionAvailable();
		}
	}
	
	@Override
	protected void onDestroy() {
		// Joins the GUI thread, releases the player and gives up audio focus before the activity
		// goes away; false skips button updates on views that are being discarded.
		stop(false);
		super.onDestroy();
	}
	
	/**
	 * Applies the saved language, then either checks for a new version of the
	 * media files (if all of them were downloaded) or shows the language screen.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Assigned first because LogFile and all later calls take me as their context.
		me = this;
		LogFile.getInstance(me).WriteToLog("------------------------------------------------------------");
		LogFile.getInstance(me).WriteToLog("-               MainActivity.OnCreate() called             -");
		LogFile.getInstance(me).WriteToLog("------------------------------------------------------------");
		LogFile.getInstance(me).DumpDeviceInfo();

		// Runs before the download check, so any cleanup it does is complete before
		// DownloadChecker.ok() is asked.
		FileUtils.CleanupOldVersions(me);

		try {
			PackageInfo pInfo = me.getPackageManager().getPackageInfo(getPackageName(), 0);
			LogFile.getInstance(me).WriteToLog(String.format("App Name: %s Version: %s", pInfo.packageName, pInfo.versionName));
			LogFile.getInstance(me).WriteToLog(String.format("App DataDir: %s", pInfo.applicationInfo.dataDir));
		} catch (PackageManager.NameNotFoundException e) {
			LogFile.getInstance(me).WriteToLog(String.format("Exception getting app version: %s", e.toString()));
		}

		Settings settings = new Settings(me, TogoChecker.IsTogo(MainActivity.apptype));
		settings.read();
		// A saved language of "EN" selects Locale.US; any other value, including empty, selects
		// Locale.GERMANY. The application resources are updated before setContentView so the
		// layout inflates with strings in that language.
		if(settings.getLanguage().contentEquals("EN") == true) {
			Locale locale = Locale.US;
			Locale.setDefault(locale);
			Configuration config = new Configuration();
			config.locale = locale;
			me.getApplicationContext().getResources().updateConfiguration(config, null);
		}
		else {
			Log.d("com.dalrilin.libgetonapps", "onCreate: locale set to DE!");
			Locale locale = Locale.GERMANY;
			Locale.setDefault(locale);
			Configuration config = new Configuration();
			config.locale = locale;
			me.getApplicationContext().getResources().updateConfiguration(config, null);
		}
		
		// Set before the check because the version-check callback and the download path both look
		// up views of activity_main.
		setContentView(R.layout.activity_main);
		
		// Each checker gets its callback interface before any thread or download is started, so no
		// result is lost.
		m_downloadchecker = new DownloadChecker(me);
		m_downloadchecker.setInterface(m_dlcintfc);
		m_versionchecker = new VersionChecker(me);
		m_versionchecker.setInterface(m_versioncheckerinterface);

		// Check if all media files were downloaded
		if(true == m_downloadchecker.ok()) {
			LogFile.getInstance(me).WriteToLog("All necessary files were downloaded");
			VersionCheckerThread t = new VersionCheckerThread();
			t.start();
		}
		else {
			// Download is not complete. Lets start the downloader.
			// We will first have to check the language!
			setContentView(R.layout.activity_language);
			Button button = (Button)findViewById(R.id.button1);
			button.setOnClickListener(m_languageselected);
		}
	}

	/**
	 * Starts the media download once Wi-Fi is reported. Without Wi-Fi it shows an error dialog
	 * whose OK button calls CheckWLan again, repeating until Wi-Fi is present. Cancelling by back
	 * or an outside tap just closes the dialog, and no download starts.
	 */
	private void CheckWLan() {
		// Reading settings
		Settings s = new Settings(me, TogoChecker.IsTogo(MainActivity.apptype));
		s.read();
		// Read before the branch and kept final so the service intent carries the languages saved
		// on the language screen.
		final String preferredLanguages = s.getPreferredLanguages();
		
		if(WLanChecker.CheckWLan(this, apptype) == false) {
			AlertDialog dlg = new AlertDialog.Builder(this).create();
			dlg.setCancelable(true);
			dlg.setCanceledOnTouchOutside(true);
			String ok = getResources().getString(R.string.txt_ok);
	        dlg.setButton(DialogInterface.BUTTON_POSITIVE,
	        			  ok,
				          new DialogInterface.OnClickListener() {
				              public void onClick(DialogInterface dialog, int which) {
				                  dlg.dismiss();
				                  CheckWLan();
				                  return;
				              } } );
			dlg.setTitle(R.string.txt_error_dialog_title);
			dlg.setMessage(getResources().getString(R.string.txt_no_wifi));
			dlg.show();
		}
		else {
			// The checker is reset and started before the service, so progress and completion
			// reach m_dlcintfc.
			m_downloadchecker.resetdownload();
			// We first have to start the DownloadChecker

	    	m_downloadchecker.start();
			LogFile.getInstance(me).WriteToLog("Starting downloader intent (Service) for media files download");
			Intent i = new Intent(getBaseContext(), Downloader.class);
			// The Downloader service receives the app type and the comma list of preferred
			// languages as extras.
			i.putExtra("apptype", apptype);
			i.putExtra("preferredlanguages", preferredLanguages);
			startService(i);
		}
	}
	
	/**
	 * Shows screen index with its listeners, then selects the same index on the menubar of the new
	 * layout. enabled only matters for index 2: false shows the downloading view with every button
	 * hidden and the progress bar and texts visible. An unknown index keeps the current layout but
	 * still sets the menubar selection.
	 */
	private void loadAll(int index, boolean enabled) {
		switch(index) {
		case 4:
			// Load More apps from webserver
			LogFile.getInstance(me).WriteToLog("Showing nore apps screen");
			// A layout change discards the previous screen's views; m_more is created only once
			// but reloads on every visit.
			setContentView(R.layout.activity_more);
			if(m_more == null) {
				m_more = new More2(me);
				m_more.setInterface(m_moreintfc);
			}
			m_more.load();
			break;
		case 3:
			LogFile.getInstance(me).WriteToLog("Showing links screen");
			setContentView(R.layout.activity_link);
			Button b = (Button)findViewById(R.id.link_button1);
			b.setOnClickListener(m_linkclicklistener);
			b = (Button)findViewById(R.id.link_button2);
			b.setOnClickListener(m_linkclicklistener);
			b = (Button)findViewById(R.id.link_button3);
			b.setOnClickListener(m_linkclicklistener);
			b = (Button)findViewById(R.id.link_button4);
			b.setOnClickListener(m_linkclicklistener);
			break;
		case 2:
			LogFile.getInstance(me).WriteToLog("Showing play screen");
			if(enabled == true) {
				setContentView(R.layout.activity_main);
				ImageView b1 = (ImageView)findViewById(R.id.main_buttonplay);
				b1.setOnClickListener(m_playclicklistener);
				ImageView b2 = (ImageView)findViewById(R.id.main_buttonstop);
				b2.setOnClickListener(m_playclicklistener);
				ImageView b3 = (ImageView)findViewById(R.id.main_buttonpause);
				b3.setOnClickListener(m_playclicklistener);

				ProgressBar pb = (ProgressBar)findViewById(R.id.main_progressbar1);
				pb.setVisibility(View.INVISIBLE);

				TextView v1 = (TextView)MainActivity.this.findViewById(R.id.main_downloading);
				v1.setVisibility(View.INVISIBLE);
				TextView v2 = (TextView)MainActivity.this.findViewById(R.id.main_downloading2);
				v2.setVisibility(View.INVISIBLE);

				ImageView icon = (ImageView)MainActivity.this.findViewById(R.id.main_icon);
				icon.setImageDrawable(getResources().getDrawable(R.drawable.icon));

				// The rebuilt buttons reflect m_appstate, so returning to the play screen
				// mid-session shows stop and pause, with the pause icon chosen by Playing or
				// Paused.
				switch(m_appstate) {
				case Playing:
					b1.setVisibility(View.INVISIBLE);
					b2.setVisibility(View.VISIBLE);
					b3.setVisibility(View.VISIBLE);
					b3.setImageDrawable(getResources().getDrawable(R.drawable.pause));
					break;
				case Stopped:
					b1.setVisibility(View.VISIBLE);
					b2.setVisibility(View.INVISIBLE);
					b3.setVisibility(View.INVISIBLE);
					break;
				case Paused:
					b1.setVisibility(View.INVISIBLE);
					b2.setVisibility(View.VISIBLE);
					b3.setVisibility(View.VISIBLE);
					b3.setImageDrawable(getResources().getDrawable(R.drawable.play2));
					break;
				}
			}
			else{
				setContentView(R.layout.activity_main);
				ImageView b1 = (ImageView)findViewById(R.id.main_buttonplay);
				b1.setVisibility(View.INVISIBLE);
				ImageView b2 = (ImageView)findViewById(R.id.main_buttonstop);
				b2.setVisibility(View.INVISIBLE);
				ImageView b3 = (ImageView)findViewById(R.id.main_buttonpause);
				b3.setVisibility(View.INVISIBLE);
				ProgressBar pb = (ProgressBar)findViewById(R.id.main_progressbar1);
				pb.setVisibility(View.VISIBLE);
				TextView v1 = (TextView)MainActivity.this.findViewById(R.id.main_downloading);
				v1.setVisibility(View.VISIBLE);
				TextView v2 = (TextView)MainActivity.this.findViewById(R.id.main_downloading2);
				v2.setVisibility(View.VISIBLE);
			}
			break;
		case 1:
			// Info
			LogFile.getInstance(me).WriteToLog("Showing info screen");
			setContentView(R.layout.activity_info);
			if(m_info == null) {
				m_info = new Info(me);
				m_info.setInterface(m_infointfc);
			}
			m_info.load();
			break;
		case 0:
			// Settings
			LogFile.getInstance(me).WriteToLog("Showing settings screen");
			// Cleared again only at the end of this case; until then, checking a language radio
			// button writes nothing.
			m_loading = true;
			
			// Reading settings
			Settings settings = new Settings(me, TogoChecker.IsTogo(MainActivity.apptype));
			settings.read();
			// The locale is reapplied before inflating activity_settings, which is how a language
			// change through m_languagechangedlistener takes effect on this screen.
			if(settings.getLanguage().contentEquals("EN") == true) {
				Locale locale = Locale.US;
				Locale.setDefault(locale);
				Configuration config = new Configuration();
				config.locale = locale;
				me.getApplicationContext().getResources().updateConfiguration(config, null);
			}
			else {
				Locale locale = Locale.GERMANY;
				Locale.setDefault(locale);
				Configuration config = new Configuration();
				config.locale = locale;
				me.getApplicationContext().getResources().updateConfiguration(config, null);
			}

			// Setting up analog seek bars
			setContentView(R.layout.activity_settings);
			SeekBar barMusic = (SeekBar)findViewById(R.id.settings_seekbar1);
			if(barMusic != null) {
				barMusic.setProgress(settings.getMusic());
				barMusic.setOnSeekBarChangeListener(m_musicseekbarchanged);
			}
			SeekBar barVocals = (SeekBar)findViewById(R.id.settings_seekbar2);
			if(barVocals != null) {
				// When singleMediaNeeded() returns "1", the vocals bar, label12 and label13 are
				// hidden, and label10 switches to the single-media volume text.
				if(FileUtils.singleMediaNeeded().contentEquals("1")) {
					barVocals.setVisibility(SeekBar.INVISIBLE);
				}
				else {
					barVocals.setVisibility(SeekBar.VISIBLE);
					barVocals.setProgress(settings.getVocals());
					barVocals.setOnSeekBarChangeListener(m_vocalsseekbarchanged);
				}
			}
			TextView label11 = (TextView)findViewById(R.id.settings_label11);
			if(label11 != null) {
				label11.setText(String.format("%2.2f%%", (float)settings.getMusic()));
			}
			if(FileUtils.singleMediaNeeded().contentEquals("1")) {
				TextView label10 = (TextView)findViewById(R.id.settings_label10);
				if(label10 != null) {
					label10.setText(R.string.txt_volume_singlemedia);
				}
			}
			TextView label12 = (TextView)findViewById(R.id.settings_label12);
			if(label12 != null) {
				if(FileUtils.singleMediaNeeded().contentEquals("1")) {
					label12.setVisibility(TextView.INVISIBLE);
				}
				else {
					label12.setVisibility(TextView.VISIBLE);
				}
			}
			TextView label13 = (TextView)findViewById(R.id.settings_label13);
			if(label13 != null) {
				if(FileUtils.singleMediaNeeded().contentEquals("1")) {
					label13.setVisibility(TextView.INVISIBLE);
				}
				else {
					label13.setVisibility(TextView.VISIBLE);
					label13.setText(String.format("%2.2f%%", (float)settings.getVocals()));
				}
			}
			TextView label15 = (TextView)findViewById(R.id.settings_label15);
			if(label15 != null) {
				label15.setText(R.string.label15);
				label15.setText(label15.getText() + String.format(": %dX", settings.getCount()));
			}
			Button button10 = (Button)findViewById(R.id.settings_button10);
			if(button10 != null) {
				button10.setOnClickListener(m_resetclicklistener);
			}
			Button buttonReminder = (Button)findViewById(R.id.settings_button_reminder);
			if(buttonReminder != null) {
				buttonReminder.setOnClickListener(m_reminderclicklistener);
			}
			CheckBox checkBoxIntro = (CheckBox)findViewById(R.id.settings_checkbox_intro);
			if(checkBoxIntro != null) {
				// Each checkbox gets its saved state before its listener is attached, and the
				// layout is freshly inflated, so building the screen triggers no settings writes.
				if(settings.getSkipIntro() == 1) {
					checkBoxIntro.setChecked(true);
				}
				else {
					checkBoxIntro.setChecked(false);
				}
				checkBoxIntro.setOnCheckedChangeListener(m_introchangedlistener);
			}
			CheckBox checkBoxExduction = (CheckBox)findViewById(R.id.settings_checkbox_exduktion);
			if(checkBoxExduction != null) {
				if(settings.getSkipExduktion() == 1) {
					checkBoxExduction.setChecked(true);
				}
				else {
					checkBoxExduction.setChecked(false);
				}
				checkBoxExduction.setVisibility(CheckBox.VISIBLE);
				checkBoxExduction.setOnCheckedChangeListener(m_exductionchangedlistener);
			}
			// Togo mode shows the closing checkbox and gives the exduktion checkbox the
			// txt_einleitung text.
			if(TogoChecker.IsTogo(MainActivity.apptype)) {
				CheckBox box = (CheckBox)findViewById(R.id.settings_checkbox_intro);
				CheckBox checkbox_exduction = (CheckBox)findViewById(R.id.settings_checkbox_exduktion);
				CheckBox checkbox_closing = (CheckBox)findViewById(R.id.settings_checkbox_closing);
				checkbox_closing.setVisibility(CheckBox.VISIBLE);
				
				checkbox_exduction.setText(R.string.txt_einleitung);
				checkbox_closing.setText(R.string.txt_schlusswort);
			}
			if(TogoChecker.IsTogo(MainActivity.apptype)) {
				CheckBox checkBoxClosing = (CheckBox)findViewById(R.id.settings_checkbox_closing);
				if(checkBoxClosing != null) {
					if(settings.getSkipClosing() == 1) {
						checkBoxClosing.setChecked(true);
					}
					else {
						checkBoxClosing.setChecked(false);
					}
					checkBoxClosing.setOnCheckedChangeListener(m_closingchangedlistener);
				}
			}
			RadioButton radioButtonLangEn = (RadioButton)findViewById(R.id.settings_radiobutton_en);
			if(radioButtonLangEn != null){
				radioButtonLangEn.setVisibility(RadioButton.VISIBLE);
				radioButtonLangEn.setOnCheckedChangeListener(m_languagechangedlistener);
			}
			RadioButton radioButtonLangDe = (RadioButton)findViewById(R.id.settings_radiobutton_de);
			if(radioButtonLangDe != null){
				radioButtonLangDe.setVisibility(RadioButton.VISIBLE);
			}
			// This runs after the EN listener is attached, so setChecked may call it, and
			// m_loading keeps that call from reloading the screen.
			if(settings.getLanguage().contentEquals("EN") == true) {
				radioButtonLangEn.setChecked(true);
			}else{
				radioButtonLangDe.setChecked(true);
			}
			
			Button dl = (Button)findViewById(R.id.settings_button_forcedownload);
			dl.setOnClickListener(m_forcedlclicklistener);
			Button log = (Button)findViewById(R.id.settings_button_sendlogfile);
			log.setOnClickListener(m_sendlogfileclicklistener);
			m_loading = false;
			break;
		}
		// Menubar
		Menubar2 bar = (Menubar2)findViewById(R.id.menubar1);
		if(bar != null) {
			bar.setSelection(index);
			LogFile.getInstance(me).WriteToLog("MenuBar interface set");
			if(enabled == true){
				bar.setInterface(m_menuintfc);
			}else{
				// Special case downloading
				bar.setInterface(m_menuintfc);
			}
		}
	}
	/**
	 * Posts the dialog to m_handler so it is built on the handler's thread, whichever thread
	 * reported the failure.
	 */
	private void couldNotLoadInfo() {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				AlertDialog alertDialog = new AlertDialog.Builder(me).create();
				alertDialog.setTitle(R.string.txt_attention);
				alertDialog.setMessage(getResources().getString(R.string.txt_couldnotloadinfo));
				alertDialog.setButton(getResources().getString(R.string.txt_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							return;
						}
				});
				alertDialog.show();
			}
		};
		m_handler.post(r);
	}
	/**
	 * Shared by both more-apps callbacks, so a failure of either one shows the same
	 * couldNotLoadapps text.
	 */
	private void couldNotLoadMore() {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				AlertDialog alertDialog = new AlertDialog.Builder(me).create();
				alertDialog.setTitle(R.string.txt_attention);
				alertDialog.setMessage(getResources().getString(R.string.txt_couldnotloadapps));
				alertDialog.setButton(getResources().getString(R.string.txt_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							return;
						}
				});
				alertDialog.show();
			}
		};
		m_handler.post(r);
	}
	/**
	 * Builds one ButtonQA per entry with text in the saved language and stacks them in
	 * info_RelativeLayout4. The language is read before posting and captured as final for the
	 * Runnable. Existing views are removed first, so a reload replaces the list instead of adding
	 * to it.
	 */
	private void updateQuestions(ArrayList<QuestionAnswer> qalist) {
		// Reading settings
		Settings s = new Settings(me, TogoChecker.IsTogo(MainActivity.apptype));
		s.read();
		final String language = s.getLanguage();
		
		m_qalist = qalist;
		Runnable r = new Runnable() {
			@Override
			public void run() {
				RelativeLayout l = (RelativeLayout)MainActivity.this.findViewById(R.id.info_RelativeLayout4);
				if(l != null) {
					l.removeAllViews();
					for(int i=0;i<m_qalist.size();i++) {
						QuestionAnswer qa = m_qalist.get(i);
						ButtonQA v = new ButtonQA(me);
						v.setText(qa.getQuestion(language));
						v.setQuestion(qa.getQuestion(language));
						v.setAnswer(qa.getAnswer(language));
						v.setTextColor(Color.BLACK);
						v.setTextSize(15.0f);
						// Ids start at 1 so that entry i can be placed below its predecessor's id
						// i. For example, the third entry (i = 2) gets id 3 and the rule BELOW 2.
						v.setId(i+1);
						v.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
						v.setOnClickListener(m_questionclicklistener);
						LogFile.getInstance(me).WriteToLog(String.format("Adding question: %s", v.getText()));
						RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
						switch(i) {
						case 0:
							// Only the first entry gets a 40 dp top margin and no BELOW rule;
							// every later one has 20 dp on all sides.
							p.setMargins((int)com.dalrilin.libgetonapps.Math.dptopx(me, 20.0f),
									(int)com.dalrilin.libgetonapps.Math.dptopx(me, 40.0f), (int)com.dalrilin.libgetonapps.Math.dptopx(me, 20.0f),
									(int)com.dalrilin.libgetonapps.Math.dptopx(me, 20.0f));
							break;
						default:
							p.setMargins((int)com.dalrilin.libgetonapps.Math.dptopx(me, 20.0f),
									(int)com.dalrilin.libgetonapps.Math.dptopx(me, 20.0f), (int)com.dalrilin.libgetonapps.Math.dptopx(me, 20.0f),
									(int)com.dalrilin.libgetonapps.Math.dptopx(me, 20.0f));
							p.addRule(RelativeLayout.BELOW, i);
							break;
						}
						l.addView(v, p);
					}
				}
			}
		};
		m_handler.post(r);
	}
	/**
	 * Inflates one moreapps_category block per category into more_RelativeLayout4, clearing it
	 * first. A saved language of "DE" shows getName(); any other value shows getNameEn().
	 */
	private void updateMoreAppCategories(ArrayList<MoreAppCategory> macatlist) {
		// Reading settings
		Settings settings = new Settings(me, TogoChecker.IsTogo(MainActivity.apptype));
		settings.read();
	
		// The tag on textView1 holds the category key that updateMoreApps matches apps
		// against.
		m_macatlist = macatlist;
		Runnable r = new Runnable() {
			@Override
			public void run() {
				LinearLayout l = (LinearLayout)MainActivity.this.findViewById(R.id.more_RelativeLayout4);
				if(l != null) {
					l.removeAllViews();
					for(int i=0;i<m_macatlist.size();i++) {
						MoreAppCategory mac = m_macatlist.get(i);
						LinearLayout l2 = (LinearLayout)LayoutInflater.from(me).inflate(R.layout.moreapps_category, null);
						TextView t = (TextView)l2.findViewById(R.id.textView1);
						if(settings.getLanguage().contentEquals("DE")) {
							t.setText(mac.getName());
						}
						else {
							t.setText(mac.getNameEn());
						}
						t.setTextColor(Color.BLACK);
						// The tag on textView1 holds the category key that updateMoreApps compares
						// with each app's category list.
						t.setTag(mac.getPk());
						l.addView(l2);
					}
				}
			}
		};
		m_handler.post(r);
	}
	/**
	 * Adds each app to every rendered category named in its comma-separated category string; a
	 * category string of "2,5" puts the app under the categories tagged "2" and "5". Matching uses
	 * exact string equality with the tag, and apps whose categories match no block are not shown.
	 */
	private void updateMoreApps(ArrayList<MoreApp> malist) {
		m_malist = malist;
		Runnable r = new Runnable() {
			@Override
			public void run() {
				LinearLayout l = (LinearLayout)MainActivity.this.findViewById(R.id.more_RelativeLayout4);
				if(l != null) {
					for(int i=0;i<m_malist.size();i++) {
						MoreApp ma = m_malist.get(i);
						String[] categories = ma.getCategory().split(",");
						// Add to one or more categories
						for(int c=0;c<categories.length;c++) {
							for(int z=0;z<l.getChildCount();z++) {
								LinearLayout cl = (LinearLayout)l.getChildAt(z);
								if(cl != null) {
									TextView t = (TextView)cl.findViewById(R.id.textView1);
									if(t != null) {
										String catPk = t.getTag().toString();
										if(catPk.contentEquals(categories[c])) {
											LinearLayout parent = (LinearLayout)cl.findViewById(R.id.more_layout_apps);
											if(parent != null) {
												RelativeLayout l2 = (RelativeLayout)LayoutInflater.from(me).inflate(R.layout.moreapps_app, null);
			
												TextView t2 = (TextView)l2.findViewById(R.id.textView1);
												if(t2 != null) {
													t2.setText(m_malist.get(i).getName1());
													t2.setTextColor(Color.BLACK);
												}
												ImageView iv = (ImageView)l2.findViewById(R.id.imageView1);
												if(iv != null) {
													iv.setImageBitmap(m_malist.get(i).getBitmap());
													iv.setTag(m_malist.get(i).getUrl());
													iv.setOnClickListener(m_appclicklistener);
												}
												ImageView flag = (ImageView)l2.findViewById(R.id.imageView3);
												if(flag != null) {
													// The flag image stays visible only when the app's
													// language list contains "EN".
													if(m_malist.get(i).getLanguages().contains("EN") == false) {
														flag.setVisibility(ImageView.INVISIBLE);
													}
												}
			
												parent.addView(l2);
											}
										}
									}
								}
							}
						}
					}
				}
			}
		};
		m_handler.post(r);
	}
	
	/**
	 * Returns true only when audio focus is granted and the player starts; the caller then sets
	 * Playing. When Player.start() fails, the focus is given back and an error dialog is shown. On
	 * success a fresh GuiThread begins updating the time display.
	 */
	private boolean start() {
		boolean result = false;
		LogFile.getInstance(me).WriteToLog("MainActivity.start()");
		// Starting the audio session
		AudioManager am = (AudioManager)me.getSystemService(Context.AUDIO_SERVICE);
		int focusResult = am.requestAudioFocus(afChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		if(focusResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
			if(m_player == null) {
				// The player is built on the first granted start, with the Togo flag and the
				// session-end callbacks.
				m_player = new Player(me, TogoChecker.IsTogo(MainActivity.apptype));
				m_player.setInterface(m_playerinterface);
			}
			if(m_player.start() == false) {
				am.abandonAudioFocus(afChangeListener);
				DialogUtils.ShowError(m_handler, (Activity)me, R.string.txt_no_mediadata);
			}
			else {
				// Start GUI thread for playing
				m_guithread = new GuiThread();
				m_guithread.start();
			
				result = true;
			}
		}
		return result;
	}

	/**
	 * Stops a session in a fixed order. The GUI thread is ended and joined first so no new
	 * position updates are scheduled. Then the player is stopped and released, the time text reset
	 * to label2, the buttons optionally restored, and focus abandoned. Any exception, including an
	 * interrupt during join, is logged and skips the remaining steps.
	 */
	private void stop(boolean updatebuttons) {
		LogFile.getInstance(me).WriteToLog("MainActivity.stop()");
		try {
			if(m_guithread != null) {
				m_guithread.m_running = false;
				m_guithread.join();
				LogFile.getInstance(me).WriteToLog("Gui thread joined");
			}
			if(m_player != null) {
				m_player.stop();
				m_player.release();
			}
			
			// The time view exists only on the play screen, so the reset is skipped elsewhere.
			TextView v = (TextView)findViewById(R.id.main_textView2);
			if(v != null) {
				v.setText(R.string.label2);
			}
	
			// updatebuttons is true for session end and false for the stop button, which already
			// set its buttons, and for onDestroy.
			if(updatebuttons) {
				ImageView b1 = (ImageView)findViewById(R.id.main_buttonplay);
				ImageView b2 = (ImageView)findViewById(R.id.main_buttonstop);
				ImageView b3 = (ImageView)findViewById(R.id.main_buttonpause);
				if(b1 != null) {
					b1.setVisibility(View.VISIBLE);
				}
				if(b2 != null) {
					b2.setVisibility(View.INVISIBLE);
				}
				if(b3 != null) {
					b3.setVisibility(View.INVISIBLE);
					b3.setImageDrawable(getResources().getDrawable(R.drawable.pause));
				}
			}
	
			AudioManager am = (AudioManager)me.getSystemService(Context.AUDIO_SERVICE);
			am.abandonAudioFocus(afChangeListener);
			LogFile.getInstance(me).WriteToLog("AbandonAudioFocus done");
		} catch (Exception ex) {
			LogFile.getInstance(me).WriteToLog(String.format("Exception in MainActivity.stop(): %s", ex.toString()));
		}
	}
	
	/**
	 * Called from GuiThread and posts to m_handler so the view update runs on the UI thread.
	 * Minutes are taken modulo 60, so hours are dropped. A position of 125,400 ms shows 02:05, and
	 * a duration of 3,723,000 ms shows 02:03 instead of 62:03.
	 */
	private void setPlayingText() {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				if(m_player != null) {
					int pos = m_player.getCurrentPosition();
					int dur = m_player.getDuration();
					int pseconds = pos / 1000 % 60;
					int pminutes = pos / 60000 % 60;
					int dseconds = dur / 1000 % 60;
					int dminutes = dur / 60000 % 60;
			
					TextView v = (TextView)findViewById(R.id.main_textView2);
					if(v != null) {
						v.setText(String.format("%02d:%02d / %02d:%02d", pminutes, pseconds, dminutes, dseconds));
					}
				}
			}
        };
        m_handler.post(r);
	}

	/**
	 * Only delegates to the superclass; no screen is rebuilt here.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

}
