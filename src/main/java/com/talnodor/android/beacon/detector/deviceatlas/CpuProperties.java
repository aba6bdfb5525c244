/*
 * Gathers CPU facts into one JSON object: the JVM's available processor count, a count of cpuN
 * entries in sysfs, the raw /proc/cpuinfo text, cpu0's minimum and maximum frequency files, and
 * os.arch. The values read from files are stored as returned, without parsing.
 */
package com.talnodor.android.beacon.detector.deviceatlas;

import java.io.File;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

class CpuProperties {
	private static final String NUM_CORES = "numCores";
	private static final String AVAILABLE_PROCESSORS = "availableProcessors";
	private static final String CPU_INFO = "cpuInfo";
	private static final String ARCH = "arch";
	private static final String CPU_MIN_FREQ_KHZ = "cpuMinFreqKhz";
	private static final String CPU_MAX_FREQ_KHZ = "cpuMaxFreqKhz";

	private static final String TAG = CpuProperties.class.getName();

	public static JSONObject getProperties()
	throws JSONException {
		final JSONObject props = new JSONObject();

		final int availableProcessors = Runtime.getRuntime().availableProcessors();
		props.put(AVAILABLE_PROCESSORS, availableProcessors);

		final int numCores = getNumCores();
		props.put(NUM_CORES, numCores);

		String str = FileUtil.loadAsString("/proc/cpuinfo");
		props.put(CPU_INFO, str);

		str = FileUtil.loadFirstLine("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_min_freq");
		props.put(CPU_MIN_FREQ_KHZ, str);

		str = FileUtil.loadFirstLine("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq");
		props.put(CPU_MAX_FREQ_KHZ, str);

		str = StrUtil.asString(System.getProperty("os.arch"));
		props.put(ARCH, str);

		return props;
	}

	private static int getNumCores() {
		int toReturn = 0;

		try {
			final File dir = new File("/sys/devices/system/cpu/");

			String[] files = dir.list();
			if (files != null) {
				for (String name : files) {
					// Pattern.matches needs the whole name to match, so cpu0 and cpu7 count while
					// cpufreq and cpuidle do not; eight such entries give 8.
					if (Pattern.matches("cpu[0-9]+", name)) {
						toReturn++;
					}
				}
			}
		} catch (final SecurityException ignored) {
			// Suppressing permission errors
        }

		// Returns 0 when the directory cannot be listed or access is denied.
		return toReturn;
	}

}
