package de.talletec.qu.agent;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class DatabaseHelper extends SQLiteOpenHelper
{
  DatabaseHelper(Context context)
  {
    super(context, "TestAgentDB", null, 1);
  }

  @Override
  public final void onCreate(SQLiteDatabase db)
  {
    db.execSQL("CREATE TABLE name (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL);");
    db.execSQL("CREATE TABLE element_change (id INTEGER, tag TEXT INTEGER, method TEXT NOT NULL, types TEXT NOT NULL, parameters TEXT NOT NULL);");
    db.execSQL("CREATE TABLE activity_change (activity TEXT NOT NULL, type TEXT NOT NULL, value TEXT NOT NULL);");
    db.execSQL("CREATE TABLE application_change (type TEXT NOT NULL, value TEXT NOT NULL);");
  }

  @Override
  public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
  {
  }
}
