/*
 * Keeps one SQLite helper per process, reached through Companion.getInstance, and exposes a
 * ModelDao that reads and upserts model_record rows by key. The DAO is an inner class, so every
 * query goes through the helper that owns it, and that helper opens the database on the first read
 * or write.
 */
package com.ai.face.core.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import entity.ModelRecord;

// The library's database: one table of model records, one instance per process.
public final class DatabaseManger extends SQLiteOpenHelper {

    public static final Companion Companion = new Companion();
    private static DatabaseManger instance;

    private final ModelDao modelDao = new ModelDao();

    private DatabaseManger(Context context) {
        // Version 1 with a null cursor factory; onCreate runs only when the database file does not
        // exist yet.
        super(context, "face_ai_model.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE model_record (key TEXT PRIMARY KEY NOT NULL, value TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public ModelDao modelDao() {
        return modelDao;
    }

    public static final class Companion {

        private Companion() {
        }

        public synchronized DatabaseManger getInstance(Context context) {
            if (instance == null) {
                // Only the application context is kept, so the process-wide instance never holds
                // on to an Activity that was passed in.
                instance = new DatabaseManger(context.getApplicationContext());
            }
            return instance;
        }
    }

    public final class ModelDao {

        public ModelRecord findByKey(String key) {
            try (Cursor cursor = getReadableDatabase().query("model_record", new String[]{"value"},
                    "key = ?", new String[]{key}, null, null, null)) {
                // Gives null when no row matches. The returned record reuses the key argument and
                // does not read the key back from the row.
                return cursor.moveToFirst() ? new ModelRecord(key, cursor.getString(0)) : null;
            }
        }

        // A record with the same key is replaced.
        public void insert(ModelRecord record) {
            ContentValues values = new ContentValues();
            values.put("key", record.getKey());
            values.put("value", record.getValue());
            // Because key is the primary key, CONFLICT_REPLACE turns a second insert of the same
            // key into an overwrite, so the table holds at most one value per key.
            getWritableDatabase().insertWithOnConflict("model_record", null, values,
                    SQLiteDatabase.CONFLICT_REPLACE);
        }
    }
}
