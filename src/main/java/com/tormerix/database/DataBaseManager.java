package com.tormerix.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tormerix.database.exception.BwDatabaseException;
import com.tormerix.log.LogUtil;

/**
 * The SDK's one SQLite database. DAOs create their tables through execSQL; every other call
 * before init throws BwDatabaseException.
 */
public class DataBaseManager {
    private static final String DB_NAME = "tormerix.db";
    private static final String NOT_INIT = "please init DataBaseManager first!";

    private static DataBaseManager instance;
    private SQLiteDatabase db;

    private DataBaseManager() {
    }

    public static synchronized DataBaseManager getInstance() {
        if (instance == null) {
            instance = new DataBaseManager();
        }
        return instance;
    }

    /** Opens (or creates) the database in the context's database folder. */
    public synchronized void init(Context context) {
        if (db != null) {
            db.close();
        }
        db = context.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
        LogUtil.si(DataBaseManager.class, "init " + db.getPath());
    }

    private SQLiteDatabase getDb() throws BwDatabaseException {
        if (db == null) {
            throw new BwDatabaseException(NOT_INIT);
        }
        return db;
    }

    /** Runs the given SQL (e.g. a DAO's CREATE TABLE); before init it throws IllegalStateException. */
    public void execSQL(String sql) {
        if (db == null) {
            throw new IllegalStateException(NOT_INIT);
        }
        db.execSQL(sql);
    }

    public void insertData(String table, ContentValues values) throws BwDatabaseException {
        if (getDb().insert(table, null, values) == -1) {
            throw new BwDatabaseException("insert into " + table + " failed");
        }
    }

    public void updataData(String table, ContentValues values, String where, String[] args)
            throws BwDatabaseException {
        getDb().update(table, values, where, args);
    }

    public void deleteData(String table, String where, String[] args) throws BwDatabaseException {
        getDb().delete(table, where, args);
    }

    public void deleteAll(String table) throws BwDatabaseException {
        getDb().delete(table, null, null);
    }

    public Cursor queryAll(String table) throws BwDatabaseException {
        return getDb().query(table, null, null, null, null, null, null);
    }

    /** Rows matching whereClause, the cursor moved to the first of them. */
    public Cursor queryBy(String table, String whereClause) throws BwDatabaseException {
        Cursor cursor = getDb().query(table, null, whereClause, null, null, null, null);
        cursor.moveToFirst();
        return cursor;
    }
}
