/*
 * Sends each message to Android Logcat under one of three fixed tags and, when file logging is on,
 * also queues it to be appended to a text file in external storage. Every entry point reads its
 * public flag at call time, so changing a flag affects only later calls. File writes share one
 * single-thread executor, which keeps lines in the order they were queued and off the caller's
 * thread.
 */
package com.landeto.app.log;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Logger {

  private static final String LOG_TAG = "com.landeto.app";
  private static final String LOG_TAG_IM = "com.landeto.app.im.sn";
  private static final String LOG_TAG_GIM = "com.landeto.app.im.gr";

  /**
   * One worker thread for all file writes: tasks run one at a time in submission order, so
   * concurrent callers never interleave lines.
   */
  private static final ExecutorService WRITE_EXECUTOR = Executors.newSingleThreadExecutor();

  /**
   * These flags can be changed from anywhere. showLogs gates the plain tag and also xv's IM tag,
   * the next two gate x and xgr, and showFileLogs gates every file write.
   */
  public static boolean showLogs = true;
  public static boolean showIMLogs = true;
  public static boolean showIMGroupLogs = true;  
  public static boolean showFileLogs = false;

  public static void i(String msg) {
    if (showLogs) {
      Log.i(LOG_TAG, msg);
    }
    if(showFileLogs){
    	writeInFile(msg, true);
    }
  }

  public static void x(String msg) {
    if (showIMLogs) {
    	Log.i(LOG_TAG_IM, msg);
    }
    if(showFileLogs){
    	writeInFile(msg, true);
    }
  }
  
  public static void xgr(String msg) {
	    if (showIMGroupLogs) {
	    	Log.i(LOG_TAG_GIM, msg);
	    }
	    if(showFileLogs){
	    	writeInFile(msg, true);
	    }
  }

  public static void d(String msg) {
    if (showLogs) {
      Log.d(LOG_TAG, msg);
    }
    if(showFileLogs){
    	writeInFile(msg, true);
    }
  }

  public static void d(String msg, Throwable t) {
    if (showLogs) {
      Log.d(LOG_TAG, msg, t);
    }
    if(showFileLogs){
    	writeInFile(msg, true);
    }
  }

  public static void e(String msg) {
    if (showLogs) {
      Log.e(LOG_TAG, msg);
    }
    if(showFileLogs){
    	writeInFile(msg, true);
    }
  }

  public static void e(String msg, Throwable t) {
    if (showLogs) {
      Log.e(LOG_TAG, msg, t);
    }
    if(showFileLogs){
    	writeInFile(msg, true);
    }
  }

  public static void v(String msg) {
    if (showLogs) {
      Log.v(LOG_TAG, msg);
    }
    if(showFileLogs){
    	writeInFile(msg, true);
    }
  }
     
  public static void xv(String msg) {
    if (showLogs) {
      Log.v(LOG_TAG_IM, msg);
    }
    if(showFileLogs){
    	writeInFile(msg, true);
    }
  }
  
  public static void v(String msg, Throwable t) {
    if (showLogs) {
      Log.v(LOG_TAG, msg, t);
    }
    if(showFileLogs){
    	writeInFile(msg, true);
    }
  }

  public static void w(String msg) {
    if (showLogs) {
      Log.w(LOG_TAG, msg);
    }
    if(showFileLogs){
    	writeInFile(msg, true);
    }
  }
  
  /**
   * The file line holds only the throwable's message, and if that is null, string concatenation
   * writes the text null.
   */
  public static void w(Throwable t){
	  if(showLogs) {
		  Log.w(LOG_TAG,t);
	  }
	  if(showFileLogs){
		  writeInFile(t.getMessage(), true);
	  }
  }

  public static void w(String msg, Throwable t) {
    if (showLogs) {
      Log.w(LOG_TAG, msg, t);
    }
    if(showFileLogs){
    	writeInFile(msg, true);
    }
  }
  
  // Logs a long message split into chunks of 190 characters
  public static void d(String className, String message) {
      // A 400-character message gives possibleParts 3 and slices 0-190, 190-380 and 380-400,
      // labelled Part 0 to Part 2; a null message throws NullPointerException.
      int partSize = 190;

      int messageLength = message.length();
      int possibleParts = (messageLength / partSize) + 1;

      // This timestamp line goes to Logcat whatever showLogs says, and never to the file.
      Log.d(className, "" + formatedDate());
      for (int i = 0; i < possibleParts; i++) {
        int startIndex = i * partSize;
        // For a 380-character message the third pass starts at 380 and breaks here; an empty
        // message logs only the timestamp.
        if (startIndex > messageLength - 1) {
          break;
        }

        int endIndex = startIndex + partSize;
        if (endIndex <= startIndex) {
          break;
        }

        if (endIndex > messageLength) {
          endIndex = messageLength;
        }

        String msg = "Part " + i + ": " + message.substring(startIndex, endIndex);
    	if (showLogs) {
    		Log.d(className, msg);
    	}
    	if(showFileLogs) {
	    	writeInFile(msg, true);
	    }
      }
    }
  
  public static String formatedDate(){ 
			long milliTime = System.currentTimeMillis();
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(milliTime);
			Date date = c.getTime();
			// Builds fourteen digits, yyyyMMddHHmmss, from the Date getters: getYear counts from
			// 1900 and getMonth from 0, so 1900 and 1 are added, and each later field under 10
			// gets a leading zero, so month index 2, day 5 and 9:07:03 end in 0305090703.
			String dateReversedStr = (date.getMonth()<1900?date.getYear()+1900:date.getYear()) + (date.getMonth()+1<10?"0":"") + (date.getMonth()+1) + (date.getDate()<10?"0":"") + 
					date.getDate() + (date.getHours()<10?"0":"") + date.getHours() + (date.getMinutes()<10?"0":"") + date.getMinutes() + (date.getSeconds()<10?"0":"") +
					date.getSeconds();
			return dateReversedStr;
	}
  
	public static void writeInFile(final String message, final boolean append){
		WRITE_EXECUTOR.execute(new Runnable(){
			public void run(){
				// Lowers the worker thread's priority so logging does not compete with the UI
				// thread.
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
				// The path is fixed at the external storage root; with append false an existing
				// file is deleted first, so this message starts a new file.
				File file = new File(Environment.getExternalStorageDirectory(), "comoyo-logs.txt");
				// checking if append then don't delete the file otherwise delete the file
				if(file.exists()&&!append) file.delete();
				try{
					FileOutputStream fos = new FileOutputStream(file, append);
					try{
						// Each entry ends with CRLF and is encoded in the platform default
						// charset; an I/O failure is printed and the message is dropped.
						byte[] buffer = (message+"\r\n").getBytes();
						fos.write(buffer);
						fos.flush();
					}finally{
						fos.close();
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		});
	}
}
