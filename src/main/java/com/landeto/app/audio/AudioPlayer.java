/*
 * Plays one audio file at a time through a single static MediaPlayer that all callers share. The
 * player is created on first use and kept until releaseMediaPlayer. playAudio stores the caller's
 * listener and views in static fields, so stopAudio and resetAudio can hand them back through
 * onStopped. Natural completion or a start failure reports through onPlayerStopped instead.
 */
package com.landeto.app.audio;

import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.TextView;

public class AudioPlayer {

	private static MediaPlayer player = null;
	private static PlayerStatusListener listner = null;
	private static ImageView imageView = null;
	private static TextView textView = null;
	private static String text = null;
	private static int direction;

        public interface PlayerStatusListener
	{
            public void onStopped(ImageView image, int backgroundImage, TextView textView, String text);
            public void onPlayerStopped(ImageView image, int backgroundImage, TextView textView, String text);
	}

	/**
	 * Each call replaces the stored listener and views, so only the latest caller is told by
	 * stopAudio or resetAudio.
	 */
	public static void playAudio(String filePathURI, PlayerStatusListener listner, ImageView image, int backgroundImage, TextView textView, String text)
	{
		if(player == null)
			player = new MediaPlayer();

		AudioPlayer.listner = listner;
		AudioPlayer.imageView = image;
		AudioPlayer.direction = backgroundImage;
		AudioPlayer.textView = textView;
		AudioPlayer.text = text;

		try {
			Uri u = Uri.parse(filePathURI);
			final PlayerStatusListener s = listner;
			final ImageView imageV = image;
			final int direct = backgroundImage;
			final String txt = text;
			final TextView txtView = textView;
			player.setDataSource(u.getPath());			
			player.prepare();
			player.start();
			// The completion listener is set after start; any failure in setDataSource,
			// prepare or start is printed and reported to the caller through onPlayerStopped.
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {
					// Uses the values captured for this call, not the static fields, which a later
					// playAudio may have replaced.
					s.onPlayerStopped(imageV, direct, txtView, txt);
					resetStatics();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			resetStatics();
			if(listner != null)
				listner.onPlayerStopped(image, backgroundImage, textView, text);
		}
	}

	private static void resetStatics()
	{
		imageView = null;
		listner = null;
		textView = null;
		text = null;
	}
	
	public static void stopAudio()
	{
		// The listener is told before resetStatics nulls the views and text it receives.
		if(listner != null)
			listner.onStopped(imageView, direction, textView, text);
		resetStatics();
		try {
				if(player != null && player.isPlaying())
				player.stop();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void resetAudio()
	{
		if(listner != null)
			listner.onStopped(imageView, direction, textView, text);
		resetStatics();
		try {
			if(player != null)
				player.reset();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void releaseMediaPlayer()
	{
		resetStatics();
		try {
			if(player != null)
			{
				player.release();
				player = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static int getElapsedTime()
	{
		int time = 0;
		if (player != null && player.isPlaying())
		{
			// The position is in milliseconds and truncated to whole seconds, so 75400 becomes 75;
			// a paused or idle player reports 0.
			time = player.getCurrentPosition() / 1000;
		}
		return time;
	}
}
