package com.talnodor.android.beacon.detector.deviceatlas;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Reads small text files such as those under /proc and /sys. A file that can't be read gives
 * null.
 */
class FileUtil {

	public static String loadAsString(String path) {
		try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				// readLine strips line ends, so each is put back as '\n'; a file with no final
				// newline gains one.
				sb.append(line).append('\n');
			}
			return sb.toString();
		} catch (IOException ignored) {
			// A missing or unreadable file gives null, never an empty string.
			return null;
		}
	}

	public static String loadFirstLine(String path) {
		try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
			// An empty file also gives null.
			return reader.readLine();
		} catch (IOException ignored) {
			return null;
		}
	}

}
