package de.talletec.qu.agent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;

public final class ScanReceiver extends BroadcastReceiver {
	@Override
	public final void onReceive(Context context, Intent intent) {
		if (AgentLogger.loggingEnabled) {
			long timeStamp = System.currentTimeMillis();
			for (ScanResult result : AgentLogger.wifiManager.getScanResults()) {
				try {
					AgentLogger.logQueue.put(new WifiScanEntry(result, timeStamp));
				} catch (InterruptedException e) {
				}
			}
		}
	}
}
