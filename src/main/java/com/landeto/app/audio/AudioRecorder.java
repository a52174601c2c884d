/*
 * Records microphone audio to an AMR-NB 3GPP file on external storage, capped at 30 seconds. The
 * constructor fixes the absolute output path. start checks storage, creates parent folders, then
 * configures and starts the MediaRecorder, and stop ends and releases it. The single MediaRecorder
 * is released on stop or on a failed start, so each instance records at most once.
 */
package com.landeto.app.audio;

import android.media.MediaRecorder;
import android.os.Environment;

import com.landeto.app.log.Logger;

import java.io.File;
import java.io.IOException;

public class AudioRecorder {

    public interface RecorderStatusListener {
        public void onDurationReached();
    }

    final MediaRecorder recorder = new MediaRecorder();
    public final String path;
    RecorderStatusListener mListener = null;

    public boolean isRecording = false;

    /**
     * Creates a new audio recording at the given path (relative to root of SD
     * card).
     */
    public AudioRecorder(final String path, RecorderStatusListener listener) {

        this.path = sanitizePath(path);
        this.mListener = listener;
    }

    private String sanitizePath(String path) {
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        // Any dot in the path counts as an extension, so "notes/memo" becomes "/notes/memo.3gp"
        // but "v1.0/memo" is kept without one.
        if (!path.contains(".")) {
            path += ".3gp";
        }
        return Environment.getExternalStorageDirectory().getAbsolutePath() + path;
    }

    /**
     * Starts a new recording.
     */
    public synchronized void start() throws IOException {
        String state = android.os.Environment.getExternalStorageState();
        // Fails early and puts the current storage state in the message, instead of letting the
        // recorder fail on an unwritable path.
        if (!state.equals(android.os.Environment.MEDIA_MOUNTED)) {
            throw new IOException(
                    "SD Card is not mounted.  It is " + state + ".");
        }

        Logger.d("AudioRecoder", path);
        // make sure the file path exists ,
        File directory = new File(path).getParentFile();
        Logger.d("AudioRecoder", directory.getAbsolutePath());
        if (!directory.exists() && !directory.mkdirs()) {
            throw new IOException("Path to file could not be created.");
        }

        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        recorder.setOutputFile(path);
        // 30000 ms; when this is reached, the info listener below calls onDurationReached.
        recorder.setMaxDuration(30000);
        recorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {

            @Override
            public void onInfo(MediaRecorder mr, int what, int extra) {
                Logger.i("Recorder State::" + what);
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                    if (mListener != null) {
                        mListener.onDurationReached();
                    }
                }
            }
        });
        boolean started = false;
        try {
            recorder.prepare();
            recorder.start();
            started = true;
        } finally {
            // If prepare or start throws, the recorder is released and the exception propagates,
            // leaving isRecording false.
            if (!started) {
                recorder.release();
            }
        }

        isRecording = true;
    }

    /**
     * Stops a recording that has been previously started.
     */
    public void stop() {
        try {
            if (isRecording) {
                // Cleared before stopping, so a second stop call does nothing even if
                // recorder.stop throws; release runs either way, and failures are only logged.
                isRecording = false;
                try {
                    recorder.stop();
                } finally {
                    recorder.release();
                }
            }
        } catch (Exception e) {
            Logger.e("Failed to stop recorder!!!");
        }
    }
}
