package de.talletec.qu.crowdmaqa.android.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public final class GuiStore {

    public CacheDatabaseHelper dbHelper;
    public SQLiteDatabase database;
    public String[] columns = {
        "PAGE_ID", "SHOW_NEXT_TIME"
    };
   
    public String whereClause = "PAGE_ID = ?";

    public GuiStore(Context context) {
        this.dbHelper = CacheDatabaseHelper.getInstance(context);
    }

    public final void open() {
        this.database = this.dbHelper.getWritableDatabase();
    }
}
