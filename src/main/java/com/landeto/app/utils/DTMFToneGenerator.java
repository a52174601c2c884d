/*
 * Plays short DTMF tones and vibrations for dial-pad buttons, following the ringer mode read when
 * start runs. start creates the tone generator and timer and reads the vibrator and ringer mode;
 * generateTone plays a tone and schedules StopTimerTask to end it after TONE_LENGTH_MS; stop
 * releases both. The generator and timer are shared with the timer thread, so every access to them
 * goes through toneGeneratorLock. Call start before generateTone or hapticFeedback, because
 * vibrator and ringerMode are only set there.
 */
package com.landeto.app.utils;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Vibrator;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import resource.whitelabel.vender.AppVenderResource;

public class DTMFToneGenerator {
	
		private static final int TONE_LENGTH_MS = 150;
	    private static final int TONE_RELATIVE_VOLUME = 80;
	    private static final int HAPTIC_LENGTH_MS = 50;

	    /**
	     * Maps each of the twelve dial-pad button ids to its tone; hash maps to TONE_DTMF_P and
	     * star to TONE_DTMF_S.
	     */
	    private static final Map<Integer, Integer> BTNS_DIGITS = new HashMap<Integer, Integer>() {
			private static final long serialVersionUID = 1L;

			{
	            put(AppVenderResource.id.btn_0, ToneGenerator.TONE_DTMF_0);
	            put(AppVenderResource.id.btn_1, ToneGenerator.TONE_DTMF_1);
	            put(AppVenderResource.id.btn_2, ToneGenerator.TONE_DTMF_2);
	            put(AppVenderResource.id.btn_3, ToneGenerator.TONE_DTMF_3);
	            put(AppVenderResource.id.btn_4, ToneGenerator.TONE_DTMF_4);
	            put(AppVenderResource.id.btn_5, ToneGenerator.TONE_DTMF_5);
	            put(AppVenderResource.id.btn_6, ToneGenerator.TONE_DTMF_6);
	            put(AppVenderResource.id.btn_7, ToneGenerator.TONE_DTMF_7);
	            put(AppVenderResource.id.btn_8, ToneGenerator.TONE_DTMF_8);
	            put(AppVenderResource.id.btn_9, ToneGenerator.TONE_DTMF_9);
	            put(AppVenderResource.id.btn_hash, ToneGenerator.TONE_DTMF_P);
	            put(AppVenderResource.id.btn_star, ToneGenerator.TONE_DTMF_S);
	        }
	    };

	    private int ringerMode;
	    private int toneStream;
	    
	    private ToneGenerator toneGenerator = null;
	    private Object toneGeneratorLock = new Object();
	    private Activity context;
	    private Vibrator vibrator = null;
	    private Timer toneTimer = null;
	    private boolean inCall = false;

	    public DTMFToneGenerator(Activity context, boolean isInCall) {
	        this.context = context;
	        this.inCall = isInCall;
			// In a call tones go to the voice-call stream, otherwise to the music stream.
			this.toneStream = isInCall ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_MUSIC;
	    }
	    
	    public void start() {
			synchronized (toneGeneratorLock) {

				if (toneTimer == null) {
					toneTimer = new Timer("Dialtone-timer");
				}
				if (toneGenerator == null) {
					try {
						toneGenerator = new ToneGenerator(toneStream, TONE_RELATIVE_VOLUME);
						if (!inCall) {
							// Outside a call the activity's hardware volume keys are pointed at
							// the tone stream.
							context.setVolumeControlStream(toneStream);
						}
					} catch (RuntimeException e) {
						// If the generator can't be created it stays null, and generateTone then
						// only vibrates.
						toneGenerator = null;
					}
				}

			}
			
			if (vibrator == null) {
				vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
			}
			
			AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
			// The ringer mode is read once here, so later changes take effect only after start is
			// called again.
			ringerMode = audioManager.getRingerMode();
	    }

	    public void stop() {
	        synchronized (toneGeneratorLock) {
	            if (toneGenerator != null) {
	                toneGenerator.release();
	                toneGenerator = null;
	            }
	            if (toneTimer != null) {
	                toneTimer.cancel();
	                // cancel discards pending stop tasks, and a task already running finds the
	                // generator null under the lock and does nothing.
	                toneTimer.purge();
	                toneTimer = null;
	            }                
	        }
	    }

	    public void generateTone(int resourceId) {
	        // resourceId must be one of the mapped button ids: an unmapped id gives null, and
	        // unboxing it throws NullPointerException.
	        int toneType = BTNS_DIGITS.get(resourceId);

	        switch (ringerMode) {
	            case AudioManager.RINGER_MODE_SILENT:
	                break;
	            case AudioManager.RINGER_MODE_VIBRATE:
	                vibrator.vibrate(HAPTIC_LENGTH_MS);
	                break;
	            case AudioManager.RINGER_MODE_NORMAL:
					vibrator.vibrate(HAPTIC_LENGTH_MS);
	                synchronized (toneGeneratorLock) {
	                    if (toneGenerator == null) {
	                        return;
	                    }
	                    // The tone keeps playing until StopTimerTask stops it TONE_LENGTH_MS (150
	                    // ms) later on the timer thread.
	                    toneGenerator.startTone(toneType);
	                    toneTimer.schedule(new StopTimerTask(), TONE_LENGTH_MS);
	                }
	                break;
	        }
	    }

	    public void hapticFeedback() {
	    	// Vibrates in both vibrate and normal ringer modes, matching generateTone without the
	    	// tone.
	    	if (ringerMode != AudioManager.RINGER_MODE_SILENT)
	    		vibrator.vibrate(HAPTIC_LENGTH_MS);
	    }
	    
	    class StopTimerTask extends TimerTask {
	        /**
	         * Stop the tone if it is played.
	         */
	        @Override
	        public void run() {
	            synchronized (toneGeneratorLock) {
	                if (toneGenerator != null) {
	                    toneGenerator.stopTone();
	                }
	            }
	        }
	    }

	}
