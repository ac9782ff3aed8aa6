/*
 * Inspects Linux /proc entries to find processes and their owners, and asks ActivityManager
 * whether this app's own process hosts a running service. Each process lookup opens
 * /proc/<pid>/status and reads lines until the wanted label (Uid:, PPid: or Name:) appears, then
 * takes the token after that label. getLogcatPids chains these lookups: getProcessIds lists pid
 * directories, getUid filters them by owner through a shared static cache, and getProcessName
 * keeps those named logcat. Read or parse failures are not thrown to callers; they become -1, an
 * empty name or false.
 */
package com.lanviza.utils;

import android.app.ActivityManager;
import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ProcessUtils {

	/**
	 * Maps each pid to the uid read for it, including -1 for a failed read, so a cached pid is not
	 * read again; nothing here removes entries.
	 */
	private static Map<Integer,Integer> uidCache = new HashMap<Integer, Integer>(64);

	/**
	 * True only when the status file shows a real uid equal to uid, a parent pid of 1 and the name
	 * logcat; a missing file, a parse error or any mismatch yields false.
	 */
	public static boolean isLogcatProcess(int pid, int uid) {

		boolean ok = false;

		try {


			String filePath = "/proc/" + pid + "/status";

			BufferedReader reader = new BufferedReader(new FileReader(filePath));

			boolean uidFound = false;
			boolean pPidFound = false;
			boolean pNameFound = false;

			// Stops at the first field that does not match, or as soon as all three fields have
			// matched, without reading the rest of the file.
			while (true) {

				String line = reader.readLine();

				if (line == null) {
					break;
				} else {

					if (line.startsWith("Uid:")) {

						// Status lines separate fields with tabs, so for
						// "Uid:\t10123\t10123\t10123\t10123" chunks[1] is "10123", the real uid.
						String[] chunks = line.split("\\s");
						int testUid = Integer.valueOf(chunks[1]);

						if (testUid != uid) {

							// uid doesn't match. this process is not allowed
							break;

						} else {

							uidFound = true;

						}

					} else if (line.startsWith("PPid:")) {

						String[] chunks = line.split("\\s");
						int testPPid = Integer.valueOf(chunks[1]);

						if (testPPid != 1) {

							// pPid doesn't match. this process is not allowed
							break;

						} else {

							pPidFound = true;

						}

					} else if (line.startsWith("Name:")) {

						String[] chunks = line.split("\\s");
						String testName = chunks[1];

						if (!testName.equals("logcat")) {

							// name not found. this process is not allowed
							break;

						} else {

							pNameFound = true;

						}

					}

					if (uidFound && pPidFound && pNameFound) {

						break;

					}

				}


			}

			reader.close();

			// Reaching end of file before all three labels have been seen leaves a flag false, so
			// the process is rejected.
			if (uidFound && pPidFound && pNameFound) {

				// all checks passed
				ok = true;

			}


		} catch (Throwable e) { }

		return ok;

	}

	public static int getUid(int pid) {

		try {

			// A cached -1 also returns early, so a pid that failed once keeps returning -1.
			if (uidCache.containsKey(pid)) {
				return uidCache.get(pid);
			}

			String filePath = "/proc/" + pid + "/status";

			BufferedReader bufferedReader =
					new BufferedReader(new FileReader(filePath));

			int uid = -1;

			while (true) {

				String line = bufferedReader.readLine();

				if (line == null) {

					// no uid line, remember the failure
					uidCache.put(pid, -1);
					break;

				} else if (line.startsWith("Uid:")) {

					uid = Integer.valueOf(line.split("\\s")[1]);
					uidCache.put(pid, uid);
					break;

				}

			}

			bufferedReader.close();

			return uid;

		} catch (Exception e) {

			uidCache.put(pid, -1);
			return -1;

		}

	}

	private static boolean isNumeric(String string) {
		try {
			Integer.parseInt(string);
		} catch (NumberFormatException nfe) {
			return false;
		}
		return true;
	}

	/**
	 * A name that does not parse as an int returns -1 without touching the cache.
	 */
	public static int getUid(String pidName) {

		try {

			int pidInt = Integer.valueOf(pidName);
			return getUid(pidInt);

		} catch (NumberFormatException e) {

			return -1;

		}

	}

	/**
	 * True when any running service reports this app's process id; Integer.MAX_VALUE asks the
	 * manager for every service it will list.
	 */
	public static boolean isServiceRunning(Context context) {
		ActivityManager manager =
				(ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service :
				manager.getRunningServices(Integer.MAX_VALUE)) {

			if (service.pid == android.os.Process.myPid()) {
 				return true;
			}

		}
		return false;
	}

	/**
	 * Builds a comma-prefixed list: for example, logcat pids 812 and 907 owned by uid give
	 * ",812,907", and no match gives an empty string.
	 */
	public static String getLogcatPids(int uid) {

		String string = "";

		for (String id : getProcessIds()) {
			if (getUid(id) == uid) {
				String name = getProcessName(id);
				if (name.equals("logcat")) {
					string += "," + id;
				}
			}
		}

		return string;

	}


	public static String getProcessName(String pidName) {

		try {

			String filePath = "/proc/" + pidName + "/status";

			BufferedReader bufferedReader =
				new BufferedReader(new FileReader(filePath));

			String name = "";

			while (true) {

				String line = bufferedReader.readLine();

				if (line == null) {
					break;
				} else if (line.startsWith("Name:")) {
					name = line.split("\\s")[1];
					break;
				}

			}

			bufferedReader.close();

			return name;

		} catch (Exception e) {
			return "";
		}

	}

	/**
	 * Keeps only the entries of /proc whose names parse as ints, which are the per-process
	 * directories.
	 */
	public static List<String> getProcessIds() {
		String[] files = (new File("/proc/")).list();
		List<String> filteredFiles = new LinkedList<String>();
		for (int i = 0; i < files.length; i++) {
			boolean validPid = isNumeric(files[i]);
			if (validPid) {
				filteredFiles.add(files[i]);
			}
		}
		return filteredFiles;
	}

	/**
	 * Returns the short class name of the first running service found in this process, or null
	 * when there is none.
	 */
	public static String getCurrentServiceName(Context context) {
		ActivityManager manager =
				(ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service :
				manager.getRunningServices(Integer.MAX_VALUE)){

			if (service.pid == android.os.Process.myPid()) {
				return service.service.getShortClassName();
			}

		}
		return null;
	}
}
