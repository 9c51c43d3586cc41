package de.talletec.qu.agent;

import java.util.Map;

public final class ParamEventEntry extends EventEntry {
	ParamEventEntry(long timestamp, String eventName, Map stringParams) {
		super(eventName, timestamp, stringParams);
	}
}
