/*
 * Plays one session as a chain of consecutive segments, three normally and four in togo mode. Each
 * segment is backed by a music MediaPlayer and, unless single-media mode is on, a vocals
 * MediaPlayer at the same index that is started alongside it. start() builds and prepares every
 * player from files chosen by language and segment number, then starts the first segment the skip
 * settings allow. From then on the completion listener on the music players picks the next
 * segment, bumps a persisted counter through Settings and reports to the IPlayer listener.
 * Position and duration are sums across segments, and pause(), cont(), stop() and release() act on
 * the same index-aligned lists.
 */
package com.dalrilin.libgetonapps;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.PowerManager;
import android.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.util.ArrayList;

// this is the class to play music/vocals
public class Player {
    private Context m_context = null;
    /**
     * Fixed in the constructor; it sets how many segments are built (3 or 4) and which chaining
     * rules the completion listener follows.
     */
    private boolean m_togo;
    // 3 elements for the music when not togo
    // 4 elements for the music when togo
    ArrayList<MediaPlayer> m_music = new ArrayList<MediaPlayer>();
    // 3 elements for the vocals when not togo
    // 4 elements for the vocals when togo
    ArrayList<MediaPlayer> m_vocals = new ArrayList<MediaPlayer>();
    // who is paused?
    private int m_pauseindex = -1;
    /**
     * May stay null; every callback site checks it first.
     */
    private IPlayer m_interface = null;
    // 0 = mediafiles w/o vocals
    // 1 = mediafiles w/ speaking
    private String m_singlemedia = "0";

    /**
     * Attached only to music players, so a vocals player is never waited for; when a music player
     * ends, the next music and vocals pair is started together. Settings are re-read on each
     * completion, so skip flags changed mid-session take effect.
     */
    MediaPlayer.OnCompletionListener m_musiccompletelistener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // chain the next track when one is finished
            if (false == m_togo) {
                if (mp == m_music.get(0)) {
                    m_music.get(1).start();
                    if (m_singlemedia.contentEquals("0")) {
                        m_vocals.get(1).start();
                    }
                } else if (mp == m_music.get(1)) {
                    // check count
                    Settings s = new Settings(m_context, m_togo);
                    s.read();
                    int count = s.getCount();
                    count++;
                    s.setCount(count);
                    s.write();
                    if (null != m_interface) {
                        m_interface.onCounterIncreased(count);
                    }
                    if (0 == s.getSkipExduktion()) {
                        m_music.get(2).start();
                        if (m_singlemedia.contentEquals("0")) {
                            m_vocals.get(2).start();
                        }
                    } else {
                        if (null != m_interface) {
                            m_interface.onSessionEnd();
                        }
                    }
                } else if (mp == m_music.get(2)) {
                    if (null != m_interface) {
                        m_interface.onSessionEnd();
                    }
                }
            } else {
                // Togo chain: after 0, segment 2 follows when the exduktion skip is 1, otherwise
                // segment 1. After 1 comes 2, and after 2 the counter rises and 3 follows unless
                // the closing skip is set; the end of 3 ends the session. Here the exduktion skip
                // drops index 1, whereas in normal mode it drops index 2.
                if (mp == m_music.get(0)) {
                    Settings s = new Settings(m_context, m_togo);
                    s.read();
                    if (1 == s.getSkipExduktion()) {
                        m_music.get(2).start();
                        if (m_singlemedia.contentEquals("0")) {
                            m_vocals.get(2).start();
                        }
                    } else {
                        m_music.get(1).start();
                        if (m_singlemedia.contentEquals("0")) {
                            m_vocals.get(1).start();
                        }
                    }
                } else if (mp == m_music.get(1)) {
                    m_music.get(2).start();
                    if (m_singlemedia.contentEquals("0")) {
                        m_vocals.get(2).start();
                    }
                } else if (mp == m_music.get(2)) {
                    Settings s = new Settings(m_context, m_togo);
                    s.read();
                    int count = s.getCount();
                    count++;
                    s.setCount(count);
                    s.write();
                    if (null != m_interface) {
                        m_interface.onCounterIncreased(count);
                    }
                    if (0 == s.getSkipClosing()) {
                        m_music.get(3).start();
                        if (m_singlemedia.contentEquals("0")) {
                            m_vocals.get(3).start();
                        }
                    } else {
                        if (null != m_interface) {
                            m_interface.onSessionEnd();
                        }
                    }
                } else if (mp == m_music.get(3)) {
                    if (null != m_interface) {
                        m_interface.onSessionEnd();
                    }
                }
            }
        }
    };

    /**
     * Single-media mode is fixed here and used by every method that touches m_vocals; when it is
     * not "0", that list stays empty.
     */
    public Player(Context context, boolean togo) {
        m_context = context;
        m_togo = togo;
        m_singlemedia = FileUtils.singleMediaNeeded();
        if (false == m_togo) {
            Log.d("com.dalrilin.libgetonapps", "togo was false");
        } else {
            Log.d("com.dalrilin.libgetonapps", "togo was true");
        }
    }

    public void setInterface(IPlayer intfc) {
        m_interface = intfc;
    }

    /**
     * Adds the full durations of all earlier segments to the position inside the one playing,
     * checking the last segment first. With segments of 30000 and 120000 ms and segment 2 at 5000
     * ms, the result is 155000. Returns 0 when nothing plays, including while paused, and on any
     * exception.
     */
    public int getCurrentPosition () {
        try {
            if (false == m_togo) {
                if ((null != m_music) && (m_music.size() >= 2)) {
                    if (true == m_music.get(2).isPlaying()) {
                        int duration = m_music.get(0).getDuration() + m_music.get(1).getDuration();
                        return m_music.get(2).getCurrentPosition() + duration;
                    } else if (true == m_music.get(1).isPlaying()) {
                        int duration = m_music.get(0).getDuration();
                        return m_music.get(1).getCurrentPosition() + duration;
                    } else if (true == m_music.get(0).isPlaying()) {
                        return m_music.get(0).getCurrentPosition();
                    } else {
                        return 0;
                    }
                } else {
                    return 0;
                }
            } else {
                if ((null != m_music) && (m_music.size() >= 3)) {
                    if (true == m_music.get(3).isPlaying()) {
                        int duration = m_music.get(0).getDuration() + m_music.get(1).getDuration() + m_music.get(2).getDuration();
                        return m_music.get(3).getCurrentPosition() + duration;
                    } else if (true == m_music.get(2).isPlaying()) {
                        int duration = m_music.get(0).getDuration() + m_music.get(1).getDuration();
                        return m_music.get(2).getCurrentPosition() + duration;
                    } else if (true == m_music.get(1).isPlaying()) {
                        int duration = m_music.get(0).getDuration();
                        return m_music.get(1).getCurrentPosition() + duration;
                    } else if (true == m_music.get(0).isPlaying()) {
                        return m_music.get(0).getCurrentPosition();
                    } else {
                        return 0;
                    }
                } else {
                    return 0;
                }
            }
        } catch (Exception ex) {
            LogFile.getInstance(m_context).WriteToLog(String.format("Exception in Player.getCurrentPosition: %s", ex.toString()));
            return 0;
        }
    }

    /**
     * Sum of all segment durations in ms, for example 30000 + 120000 + 60000 = 210000 in normal
     * mode. It includes segments a skip setting will not play, and it is 0 on any exception.
     */
    public int getDuration () {
        try {
            if (false == m_togo) {
                if ((null == m_music) || (m_music.size() < 2)) {
                    return 0;
                } else {
                    int duration = m_music.get(0).getDuration() + m_music.get(1).getDuration();
                    return m_music.get(2).getDuration() + duration;
                }
            } else {
                if ((null == m_music) || (m_music.size() < 3)) {
                    return 0;
                } else {
                    int duration = m_music.get(0).getDuration() + m_music.get(1).getDuration() + m_music.get(2).getDuration();
                    return m_music.get(3).getDuration() + duration;
                }
            }
        } catch (Exception ex) {
            LogFile.getInstance(m_context).WriteToLog(String.format("Exception in Player.getDuration: %s", ex.toString()));
            return 0;
        }
    }

    /**
     * Stops the players that start() built; after release() there are none.
     */
    public void stop () {
        // Because the loop is bounded by the list size, this does nothing on the empty lists left
        // by release().
        int max = 3;
        if (true == m_togo) {
            max = 4;
        }
        for (int i = 0; i < max && i < m_music.size(); i++) {
            if (true == m_music.get(i).isPlaying()) {
                m_music.get(i).stop();
            }
            if (m_singlemedia.contentEquals("0")) {
                if (true == m_vocals.get(i).isPlaying()) {
                    m_vocals.get(i).stop();
                }
            }
        }
    }

    /**
     * Records the index of the music player it paused, which is what cont() resumes. The chain
     * starts a segment only after the one before it ends, so normally just one is playing. Needs
     * the players from a successful start().
     */
    public void pause () {
        int max = 3;
        if (true == m_togo) {
            max = 4;
        }
        for (int i = 0; i < max; i++) {
            if (true == m_music.get(i).isPlaying()) {
                m_music.get(i).pause();
                m_pauseindex = i;
            }
            if (m_singlemedia.contentEquals("0")) {
                if (true == m_vocals.get(i).isPlaying()) {
                    m_vocals.get(i).pause();
                }
            }
        }
    }

    /**
     * Does nothing unless pause() found a playing segment; the index is reset afterwards, so a
     * second cont() does nothing.
     */
    public void cont () {
        if (m_pauseindex >= 0) {
            m_music.get(m_pauseindex).start();
            if (m_singlemedia.contentEquals("0")) {
                m_vocals.get(m_pauseindex).start();
            }
            m_pauseindex = -1;
        }
    }

    /**
     * Releases the players that start() built, all or part of them. The lists are cleared so that
     * a later start() fills indices from 0 again.
     */
    public void release () {
        // Released players cannot be used again, so a new start() must build fresh ones.
        int max = 3;
        if (true == m_togo) {
            max = 4;
        }
        for (int i = 0; i < max && i < m_music.size(); i++) {
            m_music.get(i).release();
            // a failed start() can leave one vocals player less
            if (m_singlemedia.contentEquals("0") && i < m_vocals.size()) {
                m_vocals.get(i).release();
            }
        }
        m_music.clear();
        if (m_singlemedia.contentEquals("0")) {
            m_vocals.clear();
        }
    }

    /**
     * Builds and prepares one player per segment, then starts the first segment due. Any exception
     * releases the players built so far and returns false.
     */
    public boolean start() {
        // Appends to the lists without clearing them, so release() must run between two start()
        // calls for indices 0..max-1 to hold this run's players. Settings are read once, and the
        // language plus the segment number pick each file.
        try {
            boolean result = true;
            Settings s = new Settings(m_context, m_togo);
            s.read();
            int max = 3;
            if (true == m_togo) {
                Log.d("com.dalrilin.libgetonapps", "togo is true");
                max = 4;
            }
            Log.d("com.dalrilin.libgetonapps", String.format("max: %d", max));
            // read in the data into MediaPlayer's
            for (int i = 0; i < max; i++) {
                MediaPlayer music = new MediaPlayer();
                // Listed at once, so a failure below releases it too.
                m_music.add(music);
                // Segments are numbered from 1 in file names, so list index i holds file i+1.
                File fMusic = new File (FileUtils.GetMusicFilename(m_context, s.getLanguage(), i+1));
                FileInputStream fsMusic = new FileInputStream(fMusic);
                FileDescriptor fdMusic = fsMusic.getFD();
                music.setDataSource(fdMusic);
                // The player keeps its own copy of the descriptor.
                fsMusic.close();
                // A vocals player is created on every pass; in single-media mode it is released at
                // once and never listed, so m_vocals stays empty.
                MediaPlayer vocals = new MediaPlayer();
                if (m_singlemedia.contentEquals("0")) {
                    m_vocals.add(vocals);
                    File fVocals = new File(FileUtils.GetVocalsFilename(m_context, s.getLanguage(), i + 1));
                    FileInputStream fsVocals = new FileInputStream(fVocals);
                    FileDescriptor fdVocals = fsVocals.getFD();
                    vocals.setDataSource(fdVocals);
                    fsVocals.close();
                } else {
                    vocals.release();
                }
                if ((null == music) || (null == vocals)) {
                    result = false;
                    break;
                }
                // prepare() is synchronous and blocks until the file is ready, so start() takes as
                // long as preparing all segments does.
                music.prepare();
                if (m_singlemedia.contentEquals("0")) {
                    vocals.prepare();
                }
                // Keeps the CPU awake for playback while the screen is off; MediaPlayer needs the
                // WAKE_LOCK permission for this.
                music.setWakeMode(m_context, PowerManager.PARTIAL_WAKE_LOCK);
                if (m_singlemedia.contentEquals("0")) {
                    vocals.setWakeMode(m_context, PowerManager.PARTIAL_WAKE_LOCK);
                }
                music.setOnCompletionListener(m_musiccompletelistener);
                // Stored volumes are divided by 100, so a stored 80 becomes 0.8f for both
                // channels.
                music.setVolume(s.getMusic() / 100.0f, s.getMusic() / 100.0f);
                if (m_singlemedia.contentEquals("0")) {
                    vocals.setVolume(s.getVocals() / 100.0f, s.getVocals() / 100.0f);
                }
            }
            // start the first ones
            if (true == result) {
                // Togo start: skipping both intro and exduktion starts at 2, skipping only the
                // intro starts at 1, and otherwise playback starts at 0. If playback starts at 0,
                // an exduktion skip is applied by the listener when 0 ends.
                if (m_togo == true) {
                    if (1 == s.getSkipIntro()) {
                        if (1 == s.getSkipExduktion()) {
                            m_music.get(2).start();
                            if (m_singlemedia.contentEquals("0")) {
                                m_vocals.get(2).start();
                            }
                        } else {
                            m_music.get(1).start();
                            if (m_singlemedia.contentEquals("0")) {
                                m_vocals.get(1).start();
                            }
                        }
                    } else {
                        m_music.get(0).start();
                        if (m_singlemedia.contentEquals("0")) {
                            m_vocals.get(0).start();
                        }
                    }
                } else {
                    // Normal start: 1 when the intro is skipped, otherwise 0.
                    if (1 == s.getSkipIntro()) {
                        m_music.get(1).start();
                        if (m_singlemedia.contentEquals("0")) {
                            m_vocals.get(1).start();
                        }
                    } else {
                        m_music.get(0).start();
                        if (m_singlemedia.contentEquals("0")) {
                            m_vocals.get(0).start();
                        }
                    }
                }
            }
            return result;
        } catch (Exception ex) {
            LogFile.getInstance(m_context).WriteToLog(String.format("Player.play() exception: %s", ex.toString()));
            release();
            return false;
        }

    }

    // set music or vocals, 0 = music, 1 = vocals
    public void setVolume(int type, float volume) {
        // Passes the float straight to every segment's player of one kind, unlike start(), which
        // divides stored values by 100. Any type other than 0 or 1 changes nothing, and a full set
        // of players from start() is needed.
        if ((null != m_music) && (m_music.size() > 0)) {
            int max = 3;
            if (true == m_togo) {
                max = 4;
            }
            for (int i = 0; i < max; i++) {
                switch (type) {
                    case 0: {
                        m_music.get(i).setVolume(volume, volume);
                        break;
                    }
                    case 1: {
                        if (m_singlemedia.contentEquals("0")) {
                            if ((null != m_vocals) && (m_vocals.size() > 0)) {
                                m_vocals.get(i).setVolume(volume, volume);
                            }
                        }
                        break;
                    }
                }
            }
        }
    }
}
