/*
 * Measures the device's hardware once per process and stores, through ZaldatiaPreference, whether
 * SIP should be enabled. initSingletonInstance builds the single instance, whose constructor
 * starts CPUAsyncTask and posts a delayed timeout message. The task runs cat on /proc files into
 * the shared hardwareSpecs map, samples the current CPU frequency, and then shouldEnableSIP turns
 * the map into a ShouldEnableSip that is saved. Afterwards the progress dialog is closed and a
 * warning may be shown; if the timeout finds no stored decision, it cancels the task and
 * onCancelled stores STATE_ENABLED.
 */
package com.landeto.app.utils.devicespecs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;

import com.landeto.app.R;
import com.landeto.app.listeners.IDialogManagerListener;
import com.landeto.app.log.Logger;
import com.landeto.app.utils.SystemServicesUtil;
import com.landeto.app.utils.ZaldatiaPreference;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.StringTokenizer;

import resource.whitelabel.vender.AppVenderResource;

public class HardwareSpecsUtil {

	public static final String THIS_FILE = "HardwareSpecsUtil";
	private static final String CPU_INFO_PATH = "/proc/cpuinfo";
	private static final String MEM_INFO_PATH = "/proc/meminfo";
	private static final String CAT_PATH = "/system/bin/cat";
	private static final String CPU_FREQUENCY_PATH = "/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq";
	/**
	 * The frequency file is read once every 1000 iterations, so the 100000-iteration loop makes at
	 * most 100 reads.
	 */
	private static final int OBSERVATION_FREQUENCY = 1000;
	private static final int LOOP_ITERATIONS = 100000;
	/**
	 * 15 seconds, after which CalculationTimeOutHandler checks whether a decision has been stored.
	 */
	private static final long HARDWARE_CHECKING_TIMEOUT = 15*1000;
	
	/**
	 * Set only by initSingletonInstance and kept for the life of the process.
	 */
	private static HardwareSpecsUtil hardwareSpecsUtil;
	/**
	 * Cast to Context and, for the warning dialog, to Activity, so the object passed in is
	 * expected to be one of those as well.
	 */
	private IDialogManagerListener mContext;
	private final int MIN_REQUIRED_CORES = 1;
	private final int MIN_TRUSTED_CORES = 2;
	/**
	 * Speeds are in kHz, the unit the cpufreq scaling_cur_freq file reports.
	 */
	private final int MIN_REQUIRED_PROCESSOR_SPEED_KHZ = 600000;
	private final int MIN_TRUSTED_PROCESSOR_SPEED_KHZ = 700000;
	private final int MIN_TRUSTED_ARCHITECTURE = 6;
	/**
	 * Compared with MemTotal from /proc/meminfo, which is given in kB.
	 */
	private final int MIN_REQUIRED_RAM_KB = 250000;
	/**
	 * Lowercase because parseDeviceSpecs lowercases every value before storing it.
	 */
	private final String REQUIRED_PROCESSOR_ARCHITECTURE = "ARM".toLowerCase();
	private final String SPEC_NAME_PROCESSOR = "processor";
	private final String SPEC_NAME_NUMBER_OF_CORES = "number_of_cores";

	private final String SPEC_NAME_OS_REPORTED_FREE_MEMORY = "spec_name_os_reported_free_memory";
	private final String SPEC_NAME_OS_REPORTED_MAX_MEMORY = "spec_name_os_reported_max_memory";
	private final String SPEC_NAME_CPU_ARCHITECTURE = "cpuarchitecture";
	/**
	 * Keys built by parseDeviceSpecs lose their whitespace and case: for example, "MemTotal:
	 * 1024000 kB" is stored as key "memtotal" with value "1024000kb".
	 */
	private final String SPEC_NAME_MEM_TOTAL = "memtotal";
	private static final String SPEC_NAME_CALCULATED_MAX_PROCESSING_SPEED = "spec_name_calculated_max_processing_speed";
	private static final String SPEC_NAME_CALCULATED_MIN_PROCESSING_SPEED = "spec_name_calculated_min_processing_speed";
	private int maxProcessingSpeed = 0;
	/**
	 * Starts at Integer.MAX_VALUE so that the first valid reading replaces it; if no reading
	 * succeeds, this value is what gets recorded.
	 */
	private int minProcessingSpeed = 0x7FFFFFFF;// max value
	private HashMap<String, String> hardwareSpecs = new HashMap<String, String>();
	private PowerManager.WakeLock mWakeLock;
	/**
	 * Set to true by the timeout handler whether or not the task finished.
	 */
	private boolean hasTimePassed = false;

	public enum ShouldEnableSip {
		STATE_INVALID, STATE_ENABLED, STATE_DISABLED
	}

	private HardwareSpecsUtil(IDialogManagerListener ctx) {
		mContext = ctx;
		CPUAsyncTask cpuAsyncTask = new CPUAsyncTask(mContext);
		cpuAsyncTask.execute();
		
		// The Handler binds to the calling thread's Looper, so the constructor must run on a
		// thread that has one.
		Handler myHandler = new CalculationTimeOutHandler();
		Message message = new Message();
		message.obj = cpuAsyncTask;
		myHandler.sendMessageDelayed(message, HARDWARE_CHECKING_TIMEOUT);
		Log.i(THIS_FILE, "Start Time " + Logger.formatedDate());
		hasTimePassed = false;
	}

	private final class CalculationTimeOutHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			Log.i(THIS_FILE, "Time ended for calculation on : " + System.currentTimeMillis());
			// A value other than STATE_INVALID means doInBackground has already stored its
			// decision, because it writes the preference only when it is not cancelled.
			if (ZaldatiaPreference.shouldSipBeEnabledBasedOnHardwareSepcs(((Context)mContext)) != ShouldEnableSip.STATE_INVALID) {
				Log.i(THIS_FILE, "calculation complete");
			} else {
				// this means calculation in not complete within timeout.
				if((msg != null) && (msg.obj != null) && (msg.obj instanceof CPUAsyncTask)) {
					Log.i(THIS_FILE, "cancelling task");
					((CPUAsyncTask)msg.obj).cancel(true);
				}
			}
			hasTimePassed = true;
		}

	};
	
	public boolean hasTimePassed() {
		return hasTimePassed;
	}

	/**
	 * Later calls return the existing instance and ignore their argument; with a null argument and
	 * no instance yet, this returns null.
	 */
	public static HardwareSpecsUtil initSingletonInstance(IDialogManagerListener pContext) {
		if (hardwareSpecsUtil == null) {
			if (pContext != null) {
				hardwareSpecsUtil = new HardwareSpecsUtil(pContext);
			} else {
				Log.e(THIS_FILE, "pContext is null");
			}
		}
		return hardwareSpecsUtil;
	}

	private class CPUAsyncTask extends AsyncTask<Void, Void, Void> {

		private IDialogManagerListener context;

		CPUAsyncTask(IDialogManagerListener ctx) {
			this.context = ctx;
		}

		protected void onPreExecute() {
			context.showProgressDialog();
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// The wake lock stays held across the measurement and is released at the end of
			// doInBackground, after exceptions from the measuring block have been caught.
			acquire();
			ShouldEnableSip decision = ShouldEnableSip.STATE_ENABLED;//default decision is to enable
			
			try {
				// parse file contain device specs
				parseDeviceSpecs(getHardwareInfo(CPU_INFO_PATH));
				// Read after cpuinfo, so a duplicate key is overwritten by the meminfo value,
				// except for a processor name that already contains "arm".
				parseDeviceSpecs(getHardwareInfo(MEM_INFO_PATH));

				// get number of cores
				int numOfProcessors = Runtime.getRuntime().availableProcessors();
				hardwareSpecs.put(SPEC_NAME_NUMBER_OF_CORES, numOfProcessors + "");

				long OSReportedFreeMemory = Runtime.getRuntime().freeMemory();
				if (OSReportedFreeMemory > -1) {
					hardwareSpecs.put(SPEC_NAME_OS_REPORTED_FREE_MEMORY, OSReportedFreeMemory + "");
				} else {
					Log.e(THIS_FILE, "spec_name_os_reported_free_memory invalid value");
				}
				long OSReportedMaxMemory = Runtime.getRuntime().maxMemory();
				if (OSReportedMaxMemory > -1) {
					hardwareSpecs.put(SPEC_NAME_OS_REPORTED_MAX_MEMORY, OSReportedMaxMemory + "");
				} else {
					Log.e(THIS_FILE, "spec_name_os_reported_max_memory invalid value");
				}

				// The RAM size is read up front so that the sampling loop can stop early on a
				// device with enough memory.
				long ramSize = parseStringToLong(SPEC_NAME_MEM_TOTAL);
				for (int i = 0; i < LOOP_ITERATIONS; i++) {
					if (i % OBSERVATION_FREQUENCY == 0) {// observation
						// getHardwareInfo returns an empty string when the read fails, and that
						// case goes to the error branch below.
						String resultant = getHardwareInfo(CPU_FREQUENCY_PATH).trim();
						if (resultant != null && resultant.length() > 0) {
							// Integer.MIN_VALUE acts as a sentinel, so a value that fails to parse
							// fails both "val >= 0" checks and changes neither maximum nor
							// minimum.
							int val = 0x80000000;// min value
							try {
								val = Integer.parseInt(resultant);
							} catch (NumberFormatException e) {
								e.printStackTrace();
							}
							if (val >= 0 && val > maxProcessingSpeed) {
								maxProcessingSpeed = val;
								Log.i(THIS_FILE, "maxProcessingSpeed : " + maxProcessingSpeed);
								// Setting i to LOOP_ITERATIONS ends the loop after the increment.
								// For example, a reading of 800000 stops it at once, while 650000
								// stops it only when ramSize is at least 250000.
								if (maxProcessingSpeed > MIN_TRUSTED_PROCESSOR_SPEED_KHZ || (maxProcessingSpeed >= MIN_REQUIRED_PROCESSOR_SPEED_KHZ && ramSize >= MIN_REQUIRED_RAM_KB)) {
									// required speed seen, haulting loop;
									i = LOOP_ITERATIONS;
								}
							}
							if (val >= 0 && val < minProcessingSpeed) {
								minProcessingSpeed = val;
								Log.i(THIS_FILE, "minProcessingSpeed : " + minProcessingSpeed);
							}
						} else {
							Log.e(THIS_FILE, "cpu frequency could not be read. Iteration number : " + i);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Written even when the block above threw, so shouldEnableSIP always finds these keys,
			// holding 0 and Integer.MAX_VALUE if nothing was read.
			hardwareSpecs.put(SPEC_NAME_CALCULATED_MAX_PROCESSING_SPEED, maxProcessingSpeed + "");
			hardwareSpecs.put(SPEC_NAME_CALCULATED_MIN_PROCESSING_SPEED, minProcessingSpeed + "");
			try {
				decision = shouldEnableSIP();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// A cancelled task leaves the preference to onCancelled, which keeps any stored
			// decision and otherwise falls back to STATE_ENABLED.
			if(!isCancelled()) {
				ZaldatiaPreference.setShouldSipBeEnabledBasedOnHardwareSepcs(((Context) context), decision);
			}
			release();
			Log.i(THIS_FILE, "doInBackground returning");
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// AsyncTask calls this only for a task that was not cancelled, so the warning dialog
			// is never shown after a timeout.
			context.closeDialog();
			notifyPoorQualityExpectedDialog();
			Logger.i("End Time " + Logger.formatedDate());
			super.onPostExecute(result);
		}
		@Override
		protected void onCancelled() {
			Logger.i("Cancelled HW task");
			// mContext is the same object that was passed to the task as context.
			if (ZaldatiaPreference.shouldSipBeEnabledBasedOnHardwareSepcs((Context) mContext) == ShouldEnableSip.STATE_INVALID) {
				ZaldatiaPreference.setShouldSipBeEnabledBasedOnHardwareSepcs(((Context) mContext), ShouldEnableSip.STATE_ENABLED);
			}
			mContext.closeDialog();
			super.onCancelled();
		}
	}

	/**
	 * The dialog appears only when the stored decision is STATE_DISABLED and the listener is an
	 * Activity; any failure while building it is logged.
	 */
	private void notifyPoorQualityExpectedDialog() {
		if (mContext != null && mContext instanceof Activity && (ZaldatiaPreference.shouldSipBeEnabledBasedOnHardwareSepcs((Context) mContext)==ShouldEnableSip.STATE_DISABLED)) {
			try {
				final Activity activity = (Activity) mContext;
				new AlertDialog.Builder(activity).setTitle(activity.getString(R.string.poor_hardware_detected_alert_message_title)).setIcon(AppVenderResource.drawable.info_icon).setMessage(activity.getString(R.string.poor_hardware_detected_alert_message, activity.getString(AppVenderResource.string.app_name))).setPositiveButton(activity.getString(AppVenderResource.string.btn_ok), null).show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			Log.i(THIS_FILE, "dialog is not shown.");
		}
	}

	/**
	 * Runs cat as a child process and joins its output in 1024-byte chunks decoded with the
	 * default charset; on IOException it returns whatever was read, possibly "".
	 */
	private static String getHardwareInfo(String specs) {
		String result = "";
		Process process = null;
		try {
			String[] args = { CAT_PATH, specs };
			ProcessBuilder cmd = new ProcessBuilder(args);

			process = cmd.start();
			InputStream in = process.getInputStream();
			byte[] re = new byte[1024];
			int count;
			while ((count = in.read(re)) != -1) {
				String temp = new String(re, 0, count);
				result = result + temp;
			}
			in.close();
		} catch (IOException ex) {
			ex.printStackTrace();
		} finally {
			// All three streams are closed and the process is destroyed even after a failure,
			// which frees the child process.
			if (process != null) {
				closeQuietly(process.getInputStream());
				closeQuietly(process.getErrorStream());
				closeQuietly(process.getOutputStream());
				process.destroy();
			}
		}
		return result;
	}

	private static void closeQuietly(Closeable c) {
		try {
			c.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private ShouldEnableSip shouldEnableSIP() {
		ShouldEnableSip decision = ShouldEnableSip.STATE_ENABLED;

		String processorName = "";
		try {
			// A missing processor key throws NullPointerException here; processorName then stays
			// "", which does not contain "arm", so the default STATE_ENABLED is kept.
			processorName = hardwareSpecs.get(SPEC_NAME_PROCESSOR).toLowerCase();
		} catch (Exception e) {
			e.printStackTrace();
		}
		long cores = parseStringToLong(SPEC_NAME_NUMBER_OF_CORES);
		long architectureType = parseStringToLong(SPEC_NAME_CPU_ARCHITECTURE);
		long processingSpeedMax = parseStringToLong(SPEC_NAME_CALCULATED_MAX_PROCESSING_SPEED);
		long ramSize = parseStringToLong(SPEC_NAME_MEM_TOTAL);

		// Only ARM processors are judged; for any other name the default STATE_ENABLED stands.
		if (!processorName.contains(REQUIRED_PROCESSOR_ARCHITECTURE)) {
			// unknown architecture: keep the default decision
		} else if (cores >= MIN_REQUIRED_CORES) {
			// An architecture of 7 or higher is enabled regardless of speed and core count.
			if (architectureType > MIN_TRUSTED_ARCHITECTURE) {
				decision = ShouldEnableSip.STATE_ENABLED;
			} else if (processingSpeedMax > MIN_TRUSTED_PROCESSOR_SPEED_KHZ) {
				decision = ShouldEnableSip.STATE_ENABLED;
			} else if (cores > MIN_TRUSTED_CORES) {
				decision = ShouldEnableSip.STATE_ENABLED;
			} else if (processingSpeedMax >= MIN_REQUIRED_PROCESSOR_SPEED_KHZ) {
				if (ramSize < MIN_REQUIRED_RAM_KB) {
					decision = ShouldEnableSip.STATE_DISABLED;
				} else {
					decision = ShouldEnableSip.STATE_ENABLED;
				}
			} else {
				// This includes a maximum speed of 0, the value left when no frequency reading
				// succeeded.
				decision = ShouldEnableSip.STATE_DISABLED;
			}
		} else {
			// core count not detected: keep the default decision
		}
		Log.i(THIS_FILE, "decision: " + decision + "\nprocessorName: " + processorName + " --- REQUIRED_PROCESSOR_ARCHITECTURE: " + REQUIRED_PROCESSOR_ARCHITECTURE + "\ncores: " + cores + " --- MIN_REQUIRED_CORES : " + MIN_REQUIRED_CORES + "\narchitectureType: " + architectureType + " --- MIN_TRUSTED_ARCHITECTURE : " + MIN_TRUSTED_ARCHITECTURE + "\nprocessingSpeedMax: " + processingSpeedMax + " --- MIN_REQUIRED_PROCESSOR_SPEED_KHZ : " + MIN_REQUIRED_PROCESSOR_SPEED_KHZ+" MIN_TRUSTED_PROCESSOR_SPEED_KHZ " + MIN_TRUSTED_PROCESSOR_SPEED_KHZ + "\nramSize: " + ramSize + " --- MIN_REQUIRED_RAM_KB : " + MIN_REQUIRED_RAM_KB + "\n");
		return decision;
	}

	/**
	 * Returns the leading digits of the stored value as a number: "1024000kb" gives 1024000, while
	 * "armv7" gives 0 because its first character is not a digit. A missing key or an overflowing
	 * value also gives 0.
	 */
	private long parseStringToLong(String specName) {
		try {
			String spec = hardwareSpecs.get(specName);
			if (spec != null) {
				StringBuffer result = new StringBuffer("");
				for (int i = 0; i < spec.length(); i++) {
					Character ch = spec.charAt(i);
					if (Character.isDigit(ch)) {
						result.append(ch);
					} else {
						// Stops the scan at the first non-digit character.
						i = spec.length();
					}
				}
				if (result.length() > 0) {
					return Long.parseLong(result.toString().trim());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	private void parseDeviceSpecs(String specs) {
		// Each line is lowercased, stripped of all whitespace and split on ":"; only the first two
		// tokens are used, so any text after a second colon is dropped.
		StringTokenizer st = new StringTokenizer(specs.trim(), "\n");
		String hardwareSpecName = "";
		String hardwareSpecValue = "";
		while (st.hasMoreTokens()) {
			String token = st.nextToken();
			StringTokenizer subST = new StringTokenizer(token.trim().toLowerCase().replaceAll("\\s", ""), ":");
			if (subST.hasMoreTokens()) {
				hardwareSpecName = subST.nextToken().trim();
			}
			if (subST.hasMoreTokens()) {
				hardwareSpecValue = subST.nextToken().trim();
			}
			if (hardwareSpecName != null && hardwareSpecName.length() > 0 && hardwareSpecValue != null && hardwareSpecValue.length() > 0) {
				if (hardwareSpecs.containsKey(hardwareSpecName)) {
					Log.e(THIS_FILE, "hardwareSpecName " + hardwareSpecName + ", OLD hardwareSpecValue : " + hardwareSpecs.get(hardwareSpecName) + " is being over written");
					// don't over write
					if (hardwareSpecName.equalsIgnoreCase(SPEC_NAME_PROCESSOR) && hardwareSpecs.get(hardwareSpecName).contains(REQUIRED_PROCESSOR_ARCHITECTURE)) {
						Log.i(THIS_FILE, "hardwareSpecName " + hardwareSpecName + " aborted over writing");
					} else {
						hardwareSpecs.put(hardwareSpecName, hardwareSpecValue);
					}
				} else {
					hardwareSpecs.put(hardwareSpecName, hardwareSpecValue);
				}
			} else {
				Log.e(THIS_FILE, "some value is missed due to unexpected tokenization.");
			}
			// Reset before the next line, because a line with no tokens would otherwise reuse the
			// previous line's name and value.
			hardwareSpecName = "";
			hardwareSpecValue = "";
		}
	}

	/**
	 * Keeps the CPU awake while the hardware specs are measured
	 */
	private synchronized void acquire() {
		// A new lock is created only when none is held by this instance, so repeated calls do not
		// stack acquisitions.
		if (mWakeLock == null) {
			mWakeLock = SystemServicesUtil.getInstance().getPowerManager().newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "HardwareSpecsUtilWakeLock");
			if (!mWakeLock.isHeld()) {
				mWakeLock.acquire();
			} else {
				mWakeLock = null;
			}
		}
	}

	/**
	 * Releases the wake lock taken by acquire()
	 */
	private synchronized void release() {
		// Clearing the field lets a later acquire() create a fresh lock.
		if (mWakeLock != null && mWakeLock.isHeld()) {
			mWakeLock.release();
			mWakeLock = null;
		}
	}
}
