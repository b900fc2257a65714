/*
 * SQLite store for a "logs" table; open() must run before queries or inserts. open() creates a
 * fresh helper and writable handle, and close() releases them. Rows carry a millisecond timestamp,
 * the app name, a type and the message.
 */
package app.logdb;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.core.AppHost;

public class LogDatabase {

    public Context context;
    public SQLiteDatabase database;
    public LogDbHelper helper;

    public LogDatabase(Context context) {
        this.context = context;
    }

    public LogDatabase open() {
        helper = new LogDbHelper(context);
        database = helper.getWritableDatabase();
        return this;
    }

    public void close() {
        helper.close();
    }

    public void deleteOlderThan(long purgeTime) {
        // date holds System.currentTimeMillis values, so purgeTime is an epoch-millisecond cutoff;
        // rows exactly at the cutoff are kept.
        database.execSQL("delete from logs where date < " + purgeTime + " ;");
    }

    public Cursor queryAll() {
        return database.rawQuery("SELECT * FROM logs", null);
    }

    public boolean hasErrors() {
        // Type 1 is what log() writes, so any entry added through log() makes this true.
        String query = "SELECT count(*) as count FROM logs WHERE type=1";
        boolean found = false;
        Cursor cursor = database.rawQuery(query, null);

        if (cursor.moveToFirst()) {
            int count = cursor.getInt(cursor.getColumnIndex("count"));
            found = count > 0;
        }

        cursor.close();

        return found;
    }

    public long log(String message) {
        return insert(message, 1);
    }

    public final long insert(String message, int type) {
        ContentValues cv = new ContentValues();
        cv.put("date", System.currentTimeMillis());
        cv.put("version", AppHost.getInstance().getAppName());
        cv.put("type", type);
        cv.put("message", message);
        // Returns the new row id, or -1 when SQLite reports an insert error.
        return database.insert("logs", null, cv);
    }

    public class LogDbHelper extends SQLiteOpenHelper {
        public LogDbHelper(Context context) {
            // Database "Logs" at schema version 2. New databases get the version column from
            // onCreate, and version-1 files gain it in onUpgrade.
            super(context, "Logs", null, 2);
        }

        @Override
        public void onCreate(SQLiteDatabase sqLiteDatabase) {
            sqLiteDatabase.execSQL("create table logs (_id integer primary key autoincrement, date integer not null, type integer not null, message blob not null, version varchar);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
            if (oldVersion < 2) {
                database.execSQL("ALTER TABLE logs ADD COLUMN version VARCHAR;");
            }
        }
    }
}
