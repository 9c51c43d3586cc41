package de.talletec.qu.agent;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.locks.ReentrantLock;

public final class LogWriter implements Runnable {
	@Override
	public final void run() {
		try {
			FileOutputStream fileOutStream = null;
			while (true) {
				CsvRow entry = (CsvRow) AgentLogger.logQueue.take();
				while (entry != null) {
					if (AgentLogger.queueLock.tryLock()) {
						String fileName = null;
						if (entry instanceof ActivityEntry) {
							fileName = "APPTEST_ACTIVITY_LOG";
						} else if (entry instanceof GoalEntry) {
							fileName = "APPTEST_GOAL_LOG";
						} else if (entry instanceof ParamEventEntry) {
							fileName = "APPTEST_EVENT_LOG";
						} else if (entry instanceof LocationCsvRow) {
							fileName = "APPTEST_LOCATION_LOG";
						} else if (entry instanceof WifiScanEntry) {
							fileName = "APPTEST_WIFI_LOG";
						}
						// entries of an unknown type are dropped without writing
						if (fileName != null) {
							try {
								fileOutStream = AgentLogger.appContext.openFileOutput(fileName, Context.MODE_APPEND);
								String csv = entry.toCsv();
								fileOutStream.write(csv.getBytes("UTF-8"));
								fileOutStream.flush();
								fileOutStream.close();
							} catch (FileNotFoundException ex) {
							} catch (IOException ex) {
							} finally {
								try {
									if (fileOutStream != null) {
										fileOutStream.close();
									}
								} catch (IOException e) {
								}
							}
						}
						entry = null;
						AgentLogger.queueLock.unlock();
					} else {
						Thread.sleep(1000);
					}
				}
			}
		} catch (InterruptedException e) {
		} finally {
			if (((ReentrantLock) AgentLogger.queueLock).isHeldByCurrentThread()) {
				AgentLogger.queueLock.unlock();
			}
		}
	}
}
