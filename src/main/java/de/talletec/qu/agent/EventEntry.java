package de.talletec.qu.agent;

import java.util.Iterator;
import java.util.Map;

public class EventEntry implements CsvRow {
	private long timestamp;
	private String eventName;
	private Map enumParams;
	private Map stringParams;

	EventEntry(long timestamp, String eventName) {
		this.timestamp = timestamp;
		this.eventName = eventName;
		this.enumParams = null;
	}

	EventEntry(String eventName, long timestamp, Map stringParams) {
		this.timestamp = timestamp;
		this.eventName = eventName;
		this.stringParams = stringParams;
	}

	@Override
	public final String toCsv() {
		// timestamps are stored relative to a fixed offset
		StringBuilder builder = new StringBuilder(
				(timestamp - 1300000000000L) + "," + AgentLogger.lookupNameId(eventName));
		if (enumParams != null) {
			Iterator i = enumParams.entrySet().iterator();
			while (i.hasNext()) {
				Map.Entry e = (Map.Entry) i.next();
				builder.append("," + AgentLogger.lookupNameId(((SurveyDimension) e.getKey()).name()) + ","
						+ e.getValue());
			}
		} else if (stringParams != null) {
			Iterator i = stringParams.entrySet().iterator();
			while (i.hasNext()) {
				Map.Entry e = (Map.Entry) i.next();
				builder.append("," + AgentLogger.lookupNameId((String) e.getKey()) + ","
						+ String.valueOf(e.getValue()).replaceAll(",", "."));
			}
		}
		builder.append("\n");
		return builder.toString();
	}
}
