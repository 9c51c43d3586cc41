package de.talletec.qu.agent;

public enum ChangeKind {
	THEME, USE_RESOURCE;
}
