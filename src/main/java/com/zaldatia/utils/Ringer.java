package com.zaldatia.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Vibrator;

import com.zaldatia.log.StackLogger;

/**
 * Plays a ringtone as the phone's ringer mode allows. A call ringer loops on the ring stream and
 * vibrates instead when the phone is set to vibrate; the other kind plays its tone once on the
 * notification stream.
 */
public class Ringer {

	private static final long[] VIBRATE_PATTERN = { 0, 1000, 1000 };

	private final Context context;
	private final boolean forCall;
	private MediaPlayer player;
	private Vibrator vibrator;
	private String ringtoneUri;
	private boolean ringing = false;

	public Ringer(Context context) {
		this(context, true);
	}

	public Ringer(Context context, boolean forCall) {
		this.context = context;
		this.forCall = forCall;
	}

	/**
	 * The remote contact is not used to pick the tone; every caller gets ringtoneUri.
	 */
	public synchronized void ring(String remoteContact, String ringtoneUri) {
		stopRing();
		this.ringtoneUri = ringtoneUri;
		ringing = true;
		startRinging();
	}

	public synchronized boolean isRinging() {
		return ringing;
	}

	public synchronized void stopRing() {
		ringing = false;
		stopRinging();
	}

	/**
	 * Applies a ringer mode change to a ring in progress.
	 */
	public synchronized void updateRingerMode() {
		if (ringing) {
			stopRinging();
			startRinging();
		}
	}

	private void startRinging() {
		int ringerMode = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getRingerMode();
		if (ringerMode == AudioManager.RINGER_MODE_NORMAL) {
			playTone();
		} else if (ringerMode == AudioManager.RINGER_MODE_VIBRATE && forCall) {
			vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
			vibrator.vibrate(VIBRATE_PATTERN, 0);
		} else if (!forCall) {
			ringing = false;
		}
	}

	private void playTone() {
		player = new MediaPlayer();
		try {
			player.setDataSource(context, Uri.parse(ringtoneUri));
			player.setAudioStreamType(forCall ? AudioManager.STREAM_RING : AudioManager.STREAM_NOTIFICATION);
			player.setLooping(forCall);
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					stopRing();
				}
			});
			player.prepare();
			player.start();
		} catch (Exception e) {
			StackLogger.e("Unable to play ringtone " + ringtoneUri, e);
			player.release();
			player = null;
			ringing = false;
		}
	}

	private void stopRinging() {
		if (player != null) {
			player.release();
			player = null;
		}
		if (vibrator != null) {
			vibrator.cancel();
			vibrator = null;
		}
	}
}
