/*
 * A generic table DAO. After init names the table and its key column, each CRUD method checks the
 * init flag, then passes the table name and a selection built from the key to the shared
 * DataBaseManager. Subclasses turn Cursor rows into BaseModel objects through setData and turn
 * models into columns through getContentValues, so a subclass only supplies that mapping. The
 * query methods close their own cursor, and they return null rather than an empty list when
 * nothing matches.
 */
package com.tormerix.database.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.util.Log;

import com.tormerix.database.DataBaseManager;
import com.tormerix.database.exception.BwDatabaseException;
import com.tormerix.database.model.BaseModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class BaseDbManagerDao implements BaseDao<BaseModel>{

    /**
     * Set only by init from the DataBaseManager singleton, so it stays null until init runs.
     */
    protected DataBaseManager manager;
    private static final String TAG = "TransactionDataDao";
    private String table_name = "transaction_data";
    private String primaryKey = "trace";
    /**
     * Guards every operation except doSQL; each of them throws BwDatabaseException while this is
     * false.
     */
    private boolean init = false;

    /**
     * Must be called before any other method; calling it again points the same object at another
     * table and key column.
     */
    public void init(String tablename, String priKey){
        manager = DataBaseManager.getInstance();
        table_name = tablename;
        primaryKey = priKey;
        init = true;
    }


    /* (non-Javadoc)
     * @see com.tormerix.database.dao.BaseDao#deleteBy(java.lang.String)
     */
    @Override
    public void deleteBy(String primKey) throws BwDatabaseException {
        if (!init) {
            throw new BwDatabaseException("please init BaseDbManagerDao first!");
        }
        // The key is bound through the ? placeholder, so quotes inside it need no escaping.
        manager.deleteData(table_name, primaryKey + " =?",
                new String[] {primKey});
    }

    /* (non-Javadoc)
     * @see com.tormerix.database.dao.BaseDao#queryAll()
     */
    @Override
    public List<BaseModel> queryAll() throws BwDatabaseException {
        if (!init) {
            throw new BwDatabaseException("please init BaseDbManagerDao first!");
        }
        List<BaseModel> queryAll = new ArrayList<BaseModel>();
        Cursor cursor = manager.queryAll(table_name);
        int i = 1;
        // No cursor or no rows gives null, so callers must check for null before iterating.
        if (cursor == null || cursor.getCount() == 0) {
            if (cursor != null) cursor.close();
            return null;
        }
        for (int j = 0; j < cursor.getCount(); j++) {
            // Each row is selected explicitly by index, so setData sees the row being converted.
            cursor.moveToPosition(j);
            BaseModel datatmp = setData(cursor);
            Log.d(TAG, "\u67e5\u8be2\u5230\u4ea4\u6613\u8bb0\u5f55["+(i++)+"]:"+datatmp.toString());
            queryAll.add(datatmp);
        }
        cursor.close();
        return queryAll;
    }

    /* (non-Javadoc)
     * @see com.tormerix.database.dao.BaseDao#queryBy(java.lang.String)
     */
    @Override
    public BaseModel queryBy(String primKey) throws BwDatabaseException {
        if (!init) {
            throw new BwDatabaseException("please init BaseDbManagerDao first!");
        }
        // Unlike deleteBy, the key is inlined in the SQL. sqlEscapeString wraps it in quotes and
        // doubles any inner quotes, so a'b becomes 'a''b', and a null key becomes the text 'null'.
        Cursor cursor = manager.queryBy(table_name,
                primaryKey + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(primKey)));
        if (cursor == null || cursor.getCount() == 0) {
            if (cursor != null) cursor.close();
            return null;
        }
        // The cursor is passed to setData without being moved here, so the subclass decides which
        // row it reads when several rows match.
        BaseModel data = setData(cursor);
        Log.d(TAG, "\u67e5\u8be2\u5230\u5355\u7b14\u4ea4\u6613\u8bb0\u5f55:"+data.toString());
        cursor.close();
        return data;
    }

    public List<BaseModel> queryByCondition(String condition) throws BwDatabaseException {
        if (!init) {
            throw new BwDatabaseException("please init BaseDbManagerDao first!");
        }
        List<BaseModel> queryData = new ArrayList<BaseModel>();
        // The condition goes into the query unchanged, so any values in it must already be quoted,
        // for example with DatabaseUtils.sqlEscapeString as queryBy does.
        Cursor cursor = manager.queryBy(table_name, condition);
        if (cursor == null || cursor.getCount() == 0) {
            if (cursor != null) cursor.close();
            return null;
        }
        for (int j = 0; j < cursor.getCount(); j++) {
            cursor.moveToPosition(j);
            queryData.add(setData(cursor));
        }
        Log.d(TAG, "\u67e5\u8be2\u5230"+queryData.size()+"\u7b14\u4ea4\u6613\u8bb0\u5f55:");
        for (int i = 0; i < queryData.size(); i++) {
            Log.d(TAG, "\u7b2c"+(i+1)+"\u7b14\u4ea4\u6613\u6570\u636e:"+queryData.get(i).toString());
        }
        cursor.close();
        return queryData;
    }

    /* (non-Javadoc)
     * @see com.tormerix.database.dao.BaseDao#insert(com.tormerix.database.model.BaseModel)
     */
    @Override
    public void insert(BaseModel data) throws BwDatabaseException {
        if (!init) {
            throw new BwDatabaseException("please init BaseDbManagerDao first!");
        }
        // getContentValues decides which columns are written; the DAO adds nothing of its own.
        manager.insertData(table_name, getContentValues(data));
    }

    /* (non-Javadoc)
     * @see com.tormerix.database.dao.BaseDao#modifyBy(java.lang.String, com.tormerix.database.model.BaseModel)
     */
    @Override
    public void modifyBy(String primKey, BaseModel data) throws BwDatabaseException {
        if (!init) {
            throw new BwDatabaseException("please init BaseDbManagerDao first!");
        }
        // Overwrites every column the subclass maps, in the row whose key column equals primKey.
        manager.updataData(table_name, getContentValues(data), primaryKey + " =?",
                new String[] {primKey});
    }

    public void modifyByCondition(String conditionName, String conditionValue,
            BaseModel data) throws BwDatabaseException {
        if (!init) {
            throw new BwDatabaseException("please init BaseDbManagerDao first!");
        }
        // conditionName is concatenated as a column name while conditionValue is bound, so only
        // the value is escaped.
        manager.updataData(table_name, getContentValues(data), conditionName + " =?",
                new String[] {conditionValue});
    }

    /**
     * Updates a single column: modifyColum("42", "status", "1") sets status to '1' where the key
     * column equals '42'.
     */
    public void modifyColum(String primKey, String Colum, String value)
            throws BwDatabaseException {
        if (!init) {
            throw new BwDatabaseException("please init BaseDbManagerDao first!");
        }
        ContentValues values = new ContentValues();
        values.put(Colum, value);
        manager.updataData(table_name, values, primaryKey + " =?",
                new String[] {primKey});
    }

    public void modifyColum(String condition, ContentValues contentValues)
            throws BwDatabaseException {
        if (!init) {
            throw new BwDatabaseException("please init BaseDbManagerDao first!");
        }
        // No selection arguments are passed, so the condition must not contain ? placeholders.
        manager.updataData(table_name, contentValues, condition, null);
    }

    /* (non-Javadoc)
     * @see com.tormerix.database.dao.BaseDao#deleteAll()
     */
    @Override
    public void deleteAll() throws BwDatabaseException {
        if (!init) {
            throw new BwDatabaseException("please init BaseDbManagerDao first!");
        }
        manager.deleteAll(table_name);
    }

    /**
     * Runs raw SQL with no init check, so manager must already have been set by init.
     */
    public void doSQL(String sql){
        manager.execSQL(sql);
    }

    /**
     * Builds one model from the cursor's current row.
     */
    protected abstract BaseModel setData(Cursor cursor);
    /**
     * Maps a model to column values for insert and update.
     */
    protected abstract ContentValues getContentValues(BaseModel data);
    protected String getNameByIndex(Cursor c, String name) {
        // getColumnIndex returns -1 when the column is absent, so name must be a column of the
        // cursor. The value is read twice, once for the log and once for the result.
        int index = c.getColumnIndex(name);
        Log.d(TAG, "name = "+name+" getColumnIndex = "+index+" value = "+c.getString(index));
        return c.getString(index);
    }

}
