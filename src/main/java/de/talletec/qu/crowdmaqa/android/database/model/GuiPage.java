package de.talletec.qu.crowdmaqa.android.database.model;

public final class GuiPage {

    public int pageId;

    public boolean showNextTime;

    public GuiPage() {
    }
}
