package de.talletec.qu.agent;

import android.net.wifi.ScanResult;

public final class WifiScanEntry implements CsvRow {
	private ScanResult scanResult;
	private long timestamp;

	WifiScanEntry(ScanResult scanResult, long timestamp) {
		this.scanResult = scanResult;
		this.timestamp = timestamp;
	}

	@Override
	public final String toCsv() {
		StringBuilder builder = new StringBuilder();
		// timestamps are stored relative to a fixed offset
		builder.append(timestamp - 1300000000000L);
		builder.append(",");
		builder.append(AgentLogger.lookupNameId(scanResult.capabilities));
		builder.append(",");
		builder.append(scanResult.BSSID);
		builder.append(",");
		builder.append(String.valueOf(scanResult.SSID).replaceAll("[,\r\n]", "."));
		builder.append(",");
		builder.append(scanResult.frequency);
		builder.append(",");
		builder.append(scanResult.level);
		builder.append("\n");
		return builder.toString();
	}
}
