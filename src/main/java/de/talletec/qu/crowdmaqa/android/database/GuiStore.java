/*
 * Reads and writes per-page GUI flags in the GUI table through the shared helper, storing each
 * boolean as the integer 1 or 0. open must run before getGuiState or updateGuiState, because both
 * use the database field that open sets.
 */
package de.talletec.qu.crowdmaqa.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.talletec.qu.crowdmaqa.android.database.model.GuiPage;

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

    public final GuiPage getGuiState(int pageId) {
        // whereClause binds pageId as a string argument, so the query matches at most one row
        // because PAGE_ID is the primary key.
        Cursor cursor = this.database.query("GUI", this.columns, this.whereClause, new String[] { Integer.toString(pageId) }, null, null, null);
        GuiPage state = null;
        // With no matching row the method returns null, so callers must handle an unseen page; any
        // stored value other than 1 reads as false.
        if (cursor.moveToFirst()) {
            state = new GuiPage();
            state.pageId = cursor.getInt(0);
            state.showNextTime = cursor.getInt(1) == 1;
        }
        cursor.close();
        return state;
    }

    public final void updateGuiState(GuiPage state) {
        ContentValues values = new ContentValues();
        values.put("PAGE_ID", Integer.valueOf(state.pageId));
        values.put("SHOW_NEXT_TIME", Integer.valueOf(state.showNextTime ? 1 : 0));
        // PAGE_ID is the primary key, so saving page 3 a second time replaces its row instead of
        // failing, which makes this an upsert.
        this.database.insertWithOnConflict("GUI", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
