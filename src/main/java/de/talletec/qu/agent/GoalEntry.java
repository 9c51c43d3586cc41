package de.talletec.qu.agent;

public final class GoalEntry extends EventEntry {
	GoalEntry(long timestamp, String goalId) {
		super(timestamp, goalId);
	}
}
