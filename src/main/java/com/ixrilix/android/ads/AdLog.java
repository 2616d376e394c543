package com.ixrilix.android.ads;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * The SDK's log: each line goes to logcat and to the log files opened with initLog and
 * initDebugLog (files of the given name in external storage, appended to). Where a file cannot
 * be opened, logcat alone gets the lines.
 */
final class AdLog {

	private static Writer sLog = null;
	private static Writer sDebugLog = null;

	private AdLog() {
	}

	/**
	 * Re-initialising closes the previous file first, so at most one writer per log is ever open.
	 */
	static synchronized void initLog(String aFileName) {
		uninitLog();
		sLog = open(aFileName);
	}

	static synchronized void initDebugLog(String aFileName) {
		uninitDebugLog();
		sDebugLog = open(aFileName);
	}

	static synchronized void uninitLog() {
		close(sLog);
		sLog = null;
	}

	static synchronized void uninitDebugLog() {
		close(sDebugLog);
		sDebugLog = null;
	}

	/**
	 * Synchronized with init and uninit, so lines from several threads never interleave and never
	 * go to a writer that is being closed.
	 */
	static synchronized void writeLog(String aText) {
		Log.d("IxriLix", aText);
		write(sLog, aText);
		write(sDebugLog, aText);
	}

	private static Writer open(String aFileName) {
		try {
			// true opens the file for appending, so earlier runs' lines are kept.
			return new FileWriter(new File(Environment.getExternalStorageDirectory(), aFileName), true);
		} catch (Exception ex) {
			Log.w("IxriLix", "No log file " + aFileName + ", err = " + ex.toString());
			return null;
		}
	}

	private static void write(Writer aWriter, String aText) {
		if (null != aWriter) {
			try {
				aWriter.write(aText + "\n");
				// Each line is flushed so the file is current if the process dies. Write errors
				// are swallowed, so logging never throws.
				aWriter.flush();
			} catch (IOException ex) {
			}
		}
	}

	private static void close(Writer aWriter) {
		if (null != aWriter) {
			try {
				aWriter.close();
			} catch (IOException ex) {
			}
		}
	}
}
