/*
 * Turns one Location into a CSV line of eight fields: shifted time, provider name id, longitude,
 * latitude, then accuracy, altitude, bearing and speed, each left empty when the Location lacks
 * it.
 */
package de.talletec.qu.agent;

import android.location.Location;

public final class LocationCsvRow implements CsvRow {
	private Location location;

	LocationCsvRow(Location location) {
		this.location = location;
	}
	
	@Override
	public final String toCsv() {
		StringBuilder row = new StringBuilder();
		
		// The time is reduced by a fixed offset, so a fix at 1300000005000 ms is written as 5000.
		row.append((location.getTime() - 1300000000000L) + ",");
		row.append(AgentLogger.lookupNameId(location.getProvider()) + ",");
		row.append(location.getLongitude() + ",");
		row.append(location.getLatitude() + ",");
		
		if (location.hasAccuracy()) {
			row.append(location.getAccuracy() + ",");
		} else {
			row.append(",");
		}
		
		if (location.hasAltitude()) {
			row.append(location.getAltitude() + ",");
		} else {
			row.append(",");
		}
		
		if (location.hasBearing()) {
			row.append(location.getBearing() + ",");
		} else {
			row.append(",");
		}
		
		// Speed is the last field and has no trailing comma; without speed the line ends with a
		// bare comma before the newline.
		if (location.hasSpeed()) {
			row.append(location.getSpeed());
		}
		
		row.append("\n");
		
		return row.toString();
	}
}
