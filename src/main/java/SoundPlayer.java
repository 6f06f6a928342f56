/*
 * Plays MIDI resources through the MIDP media API as one background music track and one sound
 * effect, each held in its own Player. Callers use playMusic, playEffect and requestStop. Unless
 * direct mode is on, these only record a pending request in public fields. The loop in run, begun
 * by start, picks those up every 10 ms and carries them out through startMusic, startEffect and
 * stopPlayers. A per-id priority table decides whether a new request may replace the sound still
 * playing, and dispose asks the loop to stop both players before ending it.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Control;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements PlayerListener, Runnable {
    // per-sound priority; a lower value does not interrupt a higher one
    public byte[] priorities;
    /**
     * Set only by dispose; once true, play requests return false and the loop in run ends.
     */
    private boolean disposed;
    
    /**
     * Ids queued for the player thread by playMusic and playEffect; -1 means nothing is queued,
     * and a newer request overwrites one not yet taken.
     */
    public byte pendingMusicId;
    public byte pendingEffectId;
    /**
     * Loop counts and the repaint flag are stored with the queued ids and read when the thread
     * starts them.
     */
    public int pendingLoops;
    public int pendingEffectLoops;
    public boolean pendingRepaint;
    
    /**
     * Set by requestStop and cleared by the loop just before it stops the matching player, so each
     * flag leads to one stop.
     */
    public boolean stopMusicRequested;
    public boolean stopEffectRequested;
    
    /**
     * Id of the last sound that started successfully, used to look up its priority; it is not
     * reset when the player stops, so the priority test also checks that the player is still set
     * and started or unrealized.
     */
    public byte musicId;
    public byte effectId;

    /**
     * The loop in run keeps going only while its own thread is the one held here, so setting this
     * to null or starting a new thread ends the old loop.
     */
    private Thread playerThread;
    /**
     * When true, requests are carried out at once on the caller's thread instead of being queued.
     */
    private boolean directMode; 
    public Player musicPlayer;
    public Player effectPlayer;
    public GameCanvas canvas;

    /**
     * The volume control found on the most recently set up player, shared by both players.
     */
    private VolumeControl volumeControl;

    public SoundPlayer(GameCanvas canvas) {
        // Indexed by sound id 0 to 5; with these values id 1 outranks every other id and id 0
        // ranks lowest.
        this.priorities = new byte[6];
        this.disposed = false;
        this.pendingMusicId = -1;
        this.pendingEffectId = -1;
        this.pendingRepaint = false;
        this.stopMusicRequested = false;
        this.stopEffectRequested = false;
        this.directMode = false;
        
        this.canvas = canvas;

        this.musicId = -1;
        this.effectId = -1;
        
        for (int i = 0; i < 6; i++) {
            priorities[i] = 0;
        }

        priorities[0] = 20; 
        priorities[1] = 110; 
        priorities[2] = 50; 
        priorities[3] = 30; 
        priorities[4] = 80; 
        priorities[5] = 100; 
    }

    /**
     * The stop is only requested, so the short sleep gives the loop, which polls every 10 ms, time
     * to stop both players before the thread reference is cleared and the loop exits.
     */
    public final void dispose() {
        requestStop(true, true);

        try {
            if (Thread.currentThread() != null) {
                Thread.currentThread().sleep(50);
            }
        } catch (Exception e) {
        }
        playerThread = null;
        disposed = true;
        pendingMusicId = -1;
        pendingEffectId = -1;
        canvas = null;
        priorities = null;
        
        System.gc();
    }

    /**
     * Listener events from both players are ignored.
     */
    public final void playerUpdate(Player p, String e, Object d) {
    }

    /**
     * Before start runs, directMode is false, so requests made earlier are only queued and wait
     * for this thread.
     */
    public final void start() {
        playerThread = new Thread(this);
        if (playerThread != null) {
            playerThread.start();
            directMode = false;
        } else {
            directMode = true;
        }
    }

    public final void run() {
        Thread ct = Thread.currentThread();
        // Each pass handles stops before starts and music before effect, so a stop and a new play
        // queued in the same 10 ms window leave the new sound playing.
        while (!disposed && ct == playerThread) {
            if (!disposed && ct == playerThread && stopMusicRequested) {
                stopMusicRequested = false;
                stopPlayers(true, false);
            }
            if (!disposed && ct == playerThread && pendingMusicId != -1) {
                byte id = pendingMusicId;
                // The id is cleared before the start, whether or not it succeeds, so a failed
                // request is not retried and one made while it starts is kept.
                pendingMusicId = -1;
                startMusic(id, pendingLoops);
            }
            if (!disposed && ct == playerThread && stopEffectRequested) {
                stopEffectRequested = false;
                stopPlayers(false, true);
            }
            if (!disposed && ct == playerThread && pendingEffectId != -1) {
                byte id = pendingEffectId;
                pendingEffectId = -1;
                startEffect(id, pendingEffectLoops, pendingRepaint);
            }

            try {
                Thread.currentThread().sleep(10);
            } catch (Exception e) {
            }
        }
        // A start that was still running when dispose cut the thread loose is stopped here.
        if (playerThread == null) {
            stopPlayers(true, true);
        }
    }

    /**
     * Returns true once the request is queued, which does not mean the music will start; only in
     * direct mode does the result say whether playback began.
     */
    public final boolean playMusic(byte musicId, int loopCount) {
        if (canvas == null || !canvas.musicEnabled) {
            return false;
        }
        
        // Ids 0 to 5 pass here, though startMusic maps only 0 to 4 to a file.
        if (musicId < 0 || musicId >= 6) {
            return false;
        }

        if (disposed) {
            return false;
        }
                
        if (directMode) {
            return startMusic(musicId, loopCount);
        }

        this.pendingMusicId = musicId;
        this.pendingLoops = loopCount;
        return true;
    }

    private boolean startMusic(byte musicId, int loopCount) {
        InputStream mIS = null;

        // A started or unrealized track blocks a request whose priority is lower or equal; for
        // example, with id 1 (110) playing, a request for id 4 (80) returns false, and even a
        // repeat of id 1 is refused.
        if (musicPlayer != null && this.musicId >= 0 && 
            (musicPlayer.getState() == Player.STARTED || musicPlayer.getState() == Player.UNREALIZED) &&
            priorities[musicId] <= priorities[this.musicId]) {
            return false;
        }
        
        if (!stopPlayers(true, false)) {
            return false;
        }
        
        // stopPlayers leaves the field set if stop or a later call throws MediaException, so a
        // player still present here means the old one could not be released and no second one is
        // created.
        if (musicPlayer != null) {
            stopPlayers(true, false);
            return false;
        }
        
        try {
            String fileName = "";
            
            // Any id other than 0 to 4, including 5, takes the default branch, stops music and
            // returns false.
            switch (musicId) {
                case 0:                    
                    fileName = new StringBuffer().append("/").append("ef.mid").toString();
                    break;
                case 1:
                    fileName = new StringBuffer().append("/").append("ed.mid").toString();
                    break;
                case 2:
                    fileName = new StringBuffer().append("/").append("te.mid").toString();
                    break;
                case 3:                    
                    fileName = new StringBuffer().append("/").append("fs.mid").toString();
                    break;
                case 4:
                    fileName = new StringBuffer().append("/").append("rb.mid").toString();
                    break;
                default:
                    stopPlayers(true, false);
                    return false;
            }

            mIS = getClass().getResourceAsStream(fileName);

            if (mIS == null) {
                stopPlayers(true, false);
                return false;
            }
            
            musicPlayer = Manager.createPlayer(mIS, "audio/midi");

            if (musicPlayer == null) {
                if (mIS != null) {
                    mIS.close();
                    mIS = null;
                }
                stopPlayers(true, false);
                return false;
            }

            musicPlayer.addPlayerListener(this);
            musicPlayer.realize();
            musicPlayer.prefetch();
            
            // The count is raised by one before setLoopCount, so loopCount 2 gives
            // setLoopCount(3); zero or a negative count leaves the player's default of a single
            // play.
            if (loopCount > 0) {
                loopCount++; 
                musicPlayer.setLoopCount(loopCount);
            }

            initVolume(musicPlayer);
            musicPlayer.start();
            
        } catch (IOException e) {
            if (mIS != null) {
                try {
                    mIS.close();
                } catch (IOException e2) {}
            }
            stopPlayers(true, false);
            return false;
        } catch (MediaException e) {
            if (mIS != null) {
                try {
                    mIS.close();
                } catch (IOException e2) {}
            }
            stopPlayers(true, false);
            return false;
        } catch (OutOfMemoryError e) {
            stopPlayers(true, false);
            return false;
        }

        // Recorded only after a successful start, so a failed attempt keeps the previous id for
        // the priority check.
        this.musicId = musicId;
        return true;
    }

    /**
     * Effects are refused while music is enabled, so this plays only when sound is on and music is
     * off.
     */
    public final boolean playEffect(byte effectId, int loopCount, boolean showFullBar) {
        if (canvas == null || !canvas.soundEnabled || canvas.musicEnabled) {
            return false;
        }
        
        if (effectId < 0 || effectId >= 6) {
            return false;
        }

        if (disposed) {
            return false;
        }
        
        if (directMode) {
            return startEffect(effectId, loopCount, showFullBar);
        }

        this.pendingEffectId = effectId;
        this.pendingEffectLoops = loopCount;
        this.pendingRepaint = showFullBar;
        return true;
    }

    private boolean startEffect(byte effectId, int loopCount, boolean showFullBar) {
        InputStream mIS = null;
        // dispose may clear the field while this runs on the player thread.
        GameCanvas canvas = this.canvas;
        if (canvas == null) {
            return false;
        }

        // Unlike music, an effect of equal priority replaces the one playing; only a strictly
        // lower priority is refused.
        if (effectPlayer != null && this.effectId >= 0 && 
            (effectPlayer.getState() == Player.STARTED || effectPlayer.getState() == Player.UNREALIZED) &&
            priorities[effectId] < priorities[this.effectId]) {
            return false;
        }
        
        if (!stopPlayers(false, true)) {
            try {
                Thread.currentThread().sleep(10);
            } catch (Exception e) {
            }

            if (!stopPlayers(false, true)) {
                return false;
            }
        }

        // Same check as for music: a player that could not be released stays set and blocks a new
        // one.
        if (effectPlayer != null) {
            return false;
        }
        
        try {
            // Forces a synchronous repaint with showFullBar on, then restores the canvas's own
            // value, so the flag is true only for that paint.
            if (showFullBar) {
                boolean savedShowFullBar = canvas.showFullBar;
                canvas.showFullBar = true;
                canvas.repaint();
                canvas.serviceRepaints();
                canvas.showFullBar = savedShowFullBar;
            }

            Thread.currentThread().sleep(50);
        } catch (Exception e) {
        }
            
        try {
            String fileName = "";
            
            // Only id 5 is mapped to a file here; its file is chosen by canvas.stage, with stages
            // 0 and 1 each having their own and any other stage using the third.
            switch (effectId) {
                case 5: 
                    if (canvas.stage == 0) {
                        fileName = new StringBuffer().append("/").append("in1.mid").toString();
                    } else if (canvas.stage == 1) {
                        fileName = new StringBuffer().append("/").append("in2.mid").toString();
                    } else {
                        fileName = new StringBuffer().append("/").append("in3.mid").toString();
                    }

                    mIS = getClass().getResourceAsStream(fileName);
                    if (mIS == null) {
                        stopPlayers(false, true);
                        return false;
                    }
                    
                    effectPlayer = Manager.createPlayer(mIS, "audio/midi");
                
                    if (effectPlayer == null) {
                        if (mIS != null) {
                            mIS.close();
                            mIS = null;
                        }
                        stopPlayers(false, true);
                        return false;
                    }
                    
                    effectPlayer.addPlayerListener(this);
                    effectPlayer.realize();
                    effectPlayer.prefetch();

                    // A positive count is raised by one as for music, and -1 is passed through
                    // unchanged, which the media API treats as looping until stopped; other values
                    // keep a single play.
                    if (loopCount > 0) {
                        loopCount++;
                        effectPlayer.setLoopCount(loopCount);
                    } else if (loopCount == -1) {
                        effectPlayer.setLoopCount(loopCount);
                    }
                    
                    initVolume(effectPlayer);
                    effectPlayer.start();
                    break;
                default:
                    stopPlayers(false, true);
                    return false;
            }
            
        } catch (IOException e) {
            if (mIS != null) {
                try {
                    mIS.close();
                } catch (IOException e2) {}
            }
            stopPlayers(false, true);
            return false;
        } catch (MediaException e) {
            if (mIS != null) {
                try {
                    mIS.close();
                } catch (IOException e2) {}
            }
            stopPlayers(false, true);
            return false;
        } catch (OutOfMemoryError e) {
            stopPlayers(false, true);
            return false;
        }

        this.effectId = effectId;
        return true;
    }   

    /**
     * In queued mode the stop happens on the player thread's next pass, not before this returns.
     */
    public final void requestStop(boolean stopMusic, boolean stopEffect) {
        if (directMode) {
            stopPlayers(stopMusic, stopEffect);
            return;
        }

        if (stopMusic) {
            this.stopMusicRequested = true;
        }
        if (stopEffect) {
            this.stopEffectRequested = true;
        }
    }

    /**
     * Returns false only when neither flag is set; otherwise true, even if releasing a player
     * failed with MediaException, in which case that player's field stays set.
     */
    private boolean stopPlayers(boolean stopMusic, boolean stopEffect) {
        if (stopMusic) {
            // With only music requested and no music player, there is nothing to release.
            if (musicPlayer == null && stopEffect == false) {
                return true;
            }
            try {  
                if (musicPlayer != null) {
                    musicPlayer.stop();
                    musicPlayer.removePlayerListener(this);
                    musicPlayer.deallocate();
                    musicPlayer.close();
                    musicPlayer = null;
                }
            } catch (MediaException me) {
            }
            if (stopEffect == false) {
                return true;
            }
        }
        
        if (stopEffect) {
            if (effectPlayer == null) {
                return true;
            }
            try {
                effectPlayer.stop();
                effectPlayer.removePlayerListener(this);
                effectPlayer.deallocate();
                effectPlayer.close();
                effectPlayer = null;
            } catch (MediaException me) {
            }
            return true;
        }
        
        return false;
        
    }

    
    /**
     * Takes the first VolumeControl among the player's controls; if none is found, the field keeps
     * the control from an earlier player and setVolume(40) acts on that one.
     */
    private void initVolume(Player player) {
        try {
            if (player != null) {
                Control[] controlList = player.getControls();            
                if (controlList != null && controlList.length > 0) {
                    for (int i = 0; i < controlList.length; i++) {
                        if (controlList[i] instanceof VolumeControl) {
                            this.volumeControl = (VolumeControl)controlList[i];
                            break;
                        }
                    }
                }
            }
            
            setVolume(40);
        } catch (Exception e) {
        }
    }
    
    /**
     * VolumeControl levels run from 0 to 100, so 40 sets the player to 40 of that range; nothing
     * happens until some control has been found.
     */
    private void setVolume(int volume) {
        if (this.volumeControl != null) {
            try {
                this.volumeControl.setLevel(volume);
            } catch (Exception e) {
            }
        }
    }
}
