package de.talletec.qu.agent;

public enum ChangeKind {
	THEME, USE_RESOURCE;

	public static ChangeKind fromString(String str) {
		return Enum.valueOf(ChangeKind.class, str);
	}

	public static ChangeKind[] copyValues() {
		return values().clone();
	}
}
