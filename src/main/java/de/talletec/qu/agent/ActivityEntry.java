package de.talletec.qu.agent;

public final class ActivityEntry implements CsvRow {
	private long timestamp;
	private String activityName;
	private int transition;

	ActivityEntry(long timestamp, String activityName, int transition) {
		this.timestamp = timestamp;
		this.activityName = activityName;
		this.transition = transition;
	}

	@Override
	public final String toCsv() {
		StringBuilder builder = new StringBuilder();
		// timestamps are stored relative to a fixed offset
		builder.append(timestamp - 1300000000000L);
		builder.append(",");
		builder.append(AgentLogger.lookupNameId(activityName));
		builder.append(",");
		builder.append(transition);
		builder.append("\n");
		return builder.toString();
	}
}
