/*
 * Plays background music and sound effects through MIDP Media players, keeping one player per
 * channel in static fields along with the volume levels and the on/off flags for music, effects
 * and vibration. Tracks are looked up in Renderable.midiTable and sfxTable, loaded as bytes
 * through ResourceLoader and played once. Starting a new track first stops and releases that
 * channel's old player. stopAll records whether music was running, so resumeMidi can later restart
 * the last track from its beginning.
 */
import java.io.ByteArrayInputStream;

import app.lookup.Renderable;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;


public final class SoundManager implements Renderable, PlayerListener {
    
	/**
	 * Music level passed to VolumeControl.setLevel, which takes 0 to 100. It is set to 0 when
	 * sound is switched off.
	 */
	private static int midiVolume;
    public static int sfxVolume;
    private static boolean midiEnabled;
    private static boolean sfxEnabled;
    public static boolean vibrationEnabled;
    private static Player midiPlayer;
    private static Player sfxPlayer;
    /**
     * Row of midiTable last started by playMidi, or -1 until a track has started. resumeMidi reads
     * it.
     */
    private static int currentMidiIndex = -1; // Track current playing MIDI
    /**
     * Set only by stopAll, from isMidiPlaying at the moment of the call.
     */
    private static boolean midiWasPlaying = false; // Track if MIDI was playing before SFX

    static {
        new SoundManager();
    }

    /**
     * Switches both channels at once. Turning sound off zeroes both levels. Turning it on keeps
     * any saved level above 0 and puts 50 in place of a 0 level, so an off-then-on sequence leaves
     * both levels at 50.
     */
    public static final void setSoundEnabled(boolean enabled) {
    	
        midiEnabled = enabled;
        sfxEnabled = enabled;
        if (!enabled) {
            midiVolume = 0;
            sfxVolume = 0;
        } else {
             if (midiVolume <= 0) midiVolume = 50;
             if (sfxVolume <= 0) sfxVolume = 50;
             vibrationEnabled = false;
        }
        
        
    }

    /**
     * Uses Game.savedVolume for both channels when it is above 0; otherwise both start at the full
     * level of 100. The enabled flags are not changed here.
     */
    public static final void init() {
        
        if (Game.savedVolume > 0) {
            sfxVolume = Game.savedVolume;
            midiVolume = Game.savedVolume;
        } else {
            sfxVolume = 100;
            midiVolume = 100;
        }
    }

    public static final void playSfx(int index) {
    	
    	 // A resource id of -1 in column 0 marks a row that has no sound.
    	 if (Renderable.sfxTable[index][0] == -1) {
    	        return;
    	    }
    	
        // Effects are skipped while isMidiPlaying reports music partway through a track, so music
        // takes priority over effects.
        if (Renderable.sfxTable[index][0] != -1 && sfxEnabled && !isMidiPlaying()) {
        	
        	// Stop MIDI if playing; stopAll would forget that music was playing before
            stopMidi();
        	
            if (sfxPlayer != null) {
                try {
                    stopSfx();
                } catch (Exception ignored) {
                }
            }
            
            try {
                // Column 0 holds the resource id. Column 1 picks the content type: 1 means MIDI,
                // and any other value means WAV.
                ByteArrayInputStream stream = new ByteArrayInputStream(ResourceLoader.loadBytes(Renderable.sfxTable[index][0]));
                sfxPlayer = Manager.createPlayer(stream, Renderable.sfxTable[index][1] == 1 ? "audio/midi" : "audio/x-wav");
                stream.close();
                // A loop count of 1 plays the clip a single time.
                sfxPlayer.setLoopCount(1);
                // Realizing the player first lets applyVolume get its VolumeControl before
                // playback starts.
                sfxPlayer.realize();
                applyVolume(sfxPlayer, sfxVolume);
                sfxPlayer.start();
                
            } catch (Exception e) {
                e.printStackTrace();
            }
            
        }
        
    }

    public static final void playMidi(int index, int mode) {
    	
    	 if (Renderable.midiTable[index][0] == -1) {
    	        return; // no track to play
    	    }
    	
        // When music is disabled the call does nothing, and currentMidiIndex keeps its old value.
        if (midiEnabled) {

        	if (midiPlayer != null) {
                try {
                    stopMidi(); // stop the track that is playing
                } catch (Exception ignored) {
                }
            }

            try {
                ByteArrayInputStream stream = new ByteArrayInputStream(ResourceLoader.loadBytes(Renderable.midiTable[index][0]));
                midiPlayer = Manager.createPlayer(stream, Renderable.midiTable[index][1] == 1 ? "audio/midi" : "audio/x-wav");
                stream.close();
                midiPlayer.setLoopCount(1);
                midiPlayer.realize();
                applyVolume(midiPlayer, midiVolume);

                midiPlayer.start();
                // Set only after start succeeds, so a failed load leaves the previous index in
                // place.
                currentMidiIndex = index; // Save current MIDI index
                
            } catch (Exception ignored) {
            }

        }
    }

    private static void stopSfx() {
    	
        // Stops, deallocates and closes the player in that order. The field is set to null only if
        // all three calls succeed.
        if (sfxPlayer != null) {
        	
            try {
                sfxPlayer.stop();
                sfxPlayer.deallocate();
                sfxPlayer.close();
                sfxPlayer = null;
            } catch (Exception ignored) {
            }

        }
    }

    private static void stopMidi() {
    	
        if (midiPlayer != null) {
            
        	try {
                midiPlayer.stop();
                midiPlayer.deallocate();
                midiPlayer.close();
                midiPlayer = null;
            } catch (Exception ignored) {
            }
        }

    }

    /**
     * The state is recorded before stopping because stopMidi clears midiPlayer, after which
     * isMidiPlaying would return false.
     */
    public static final void stopAll() {
    	
    	// Store whether MIDI was playing
        midiWasPlaying = isMidiPlaying();
        stopSfx();
        stopMidi();
        
    }

    /**
     * A level of 0 or below disables effects, and any positive level enables them. applyVolume
     * ignores a null player, so this also works when nothing is playing.
     */
    public static void setSfxVolume(byte volume) {
        sfxVolume = volume;
        applyVolume(sfxPlayer, volume);
        if (volume <= 0) {
            sfxEnabled = false;
        } else {
            sfxEnabled = true;
        }

    }

    public static void setMidiVolume(byte volume) {
        midiVolume = volume;
        applyVolume(midiPlayer, volume);
        if (volume <= 0) {
            midiEnabled = false;
        } else {
            midiEnabled = true;
        }

    }

    /**
     * Sets the player's level through its VolumeControl, where there is a player with one.
     */
    private static void applyVolume(Player player, int volume) {
        // A null player, or one without the control, throws here, and the catch swallows it.
        try {
            ((VolumeControl) player.getControl("VolumeControl")).setLevel(volume);
        } catch (Exception ignored) {
        }
    }

    public static void setVibrationEnabled(boolean enabled) {
        vibrationEnabled = enabled;
    }

    @Override
    public final void playerUpdate(Player player, String event, Object eventData) {
    }
    
    /**
     * True only while the effect player is in the STARTED state. A finished clip leaves the player
     * object in place but no longer STARTED.
     */
    public static boolean isSfxPlaying() {
    	
        if (sfxPlayer != null) {
        	
            if (sfxPlayer.getState() == Player.STARTED) {
                return true; // still playing
            } else {
                return false; // finished
            }
        }
        
        return false; // nothing is playing
    }
    
    public static final void vibrate(int duration) {
        // Vibration runs only when vibrationEnabled is set. Display.vibrate takes its length in
        // milliseconds.
        if (vibrationEnabled) {
        	
            Display.getDisplay(GameMIDlet.instance).vibrate(200);
        }

    }
    
    /**
     * Judges playback by position rather than by state. It returns true only when the media time
     * lies strictly between 0 and the duration. A track that has not advanced yet, a finished
     * track, or one with an unknown duration (-1) counts as not playing.
     */
    private static boolean isMidiPlaying() {
    	
        if (midiPlayer != null) {
        	
            try {
                long mediaTime = midiPlayer.getMediaTime();
                long duration = midiPlayer.getDuration();
                if (0L < mediaTime && mediaTime < duration) {
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }
    
    public static void resumeMidi() {
    	
    	// Restarts the track from its beginning, because playMidi builds a new player. Index 0 is
    	// excluded along with -1.
    	if (midiEnabled && midiWasPlaying && currentMidiIndex != -1 && currentMidiIndex != 0) {
            // Only resume if not empty
            playMidi(currentMidiIndex, 1);
        }
    	
    }
}
