/*
 * Exercises BaseDbManagerDao through a small subclass that maps a three-column trans table to
 * Trans objects. Every operation must fail before init. After init and table creation, rows are
 * inserted, queried by key and by condition, changed in four ways and deleted. The subclass
 * supplies only the two conversions: setData from a cursor row and getContentValues for writes.
 */
package com.tormerix.database.dao;

import static org.junit.Assert.*;

import android.content.ContentValues;
import android.database.Cursor;

import com.tormerix.database.exception.BwDatabaseException;
import com.tormerix.database.model.BaseModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BaseDbManagerDaoTest {

    static class Trans extends BaseModel {
        String trace, amount, state;

        Trans(String trace, String amount, String state) {
            this.trace = trace;
            this.amount = amount;
            this.state = state;
        }

        @Override
        public String toString() {
            return trace + "/" + amount + "/" + state;
        }
    }

    static class TransDao extends BaseDbManagerDao {
        @Override
        protected BaseModel setData(Cursor c) {
            return new Trans(getNameByIndex(c, "trace"), getNameByIndex(c, "amount"), getNameByIndex(c, "state"));
        }

        @Override
        protected ContentValues getContentValues(BaseModel data) {
            Trans t = (Trans) data;
            ContentValues v = new ContentValues();
            v.put("trace", t.trace);
            v.put("amount", t.amount);
            v.put("state", t.state);
            return v;
        }
    }

    private static String rows(List<BaseModel> list) {
        return list == null ? null : list.toString();
    }

    /**
     * Lets the checked BwDatabaseException pass out of each lambda, which Runnable would not
     * allow.
     */
    interface Call {
        void run() throws BwDatabaseException;
    }

    @Test
    public void callsBeforeInitThrow() {
        TransDao dao = new TransDao();
        Trans t = new Trans("1", "1", "1");
        Call[] calls = {() -> dao.insert(t), dao::queryAll, () -> dao.queryBy("1"),
                () -> dao.queryByCondition("trace = '1'"), () -> dao.modifyBy("1", t),
                () -> dao.modifyByCondition("trace", "1", t), () -> dao.modifyColum("1", "state", "x"),
                () -> dao.modifyColum("trace = '1'", new ContentValues()), () -> dao.deleteBy("1"), dao::deleteAll};
        for (Call call : calls) {
            try {
                call.run();
                fail("call before init did not throw");
            } catch (BwDatabaseException expected) {
            }
        }
    }

    @Test
    public void tableRowsAreWrittenReadAndDeleted() throws Exception {
        TransDao dao = new TransDao();
        // init names the table and its key column, but the table itself is created by the SQL that
        // follows; making trace the primary key is what makes the duplicate insert below fail.
        dao.init("trans", "trace");
        dao.doSQL("CREATE TABLE trans (trace TEXT PRIMARY KEY, amount TEXT, state TEXT)");
        dao.insert(new Trans("000001", "100", "new"));
        dao.insert(new Trans("000002", "250", "new"));
        // A key that holds a single quote checks that lookups and updates by key still find
        // exactly that row.
        dao.insert(new Trans("00'3", "100", "new"));
        try {
            dao.insert(new Trans("000001", "999", "dup"));
            fail("duplicate key inserted");
        } catch (BwDatabaseException expected) {
        }
        assertEquals("[000001/100/new, 000002/250/new, 00'3/100/new]", rows(dao.queryAll()));
        assertEquals("000002/250/new", dao.queryBy("000002").toString());
        assertEquals("00'3/100/new", dao.queryBy("00'3").toString());
        assertNull(dao.queryBy("000009"));
        assertEquals("[000001/100/new, 00'3/100/new]", rows(dao.queryByCondition("amount = '100'")));

        dao.modifyBy("000001", new Trans("000001", "101", "sent"));
        dao.modifyByCondition("amount", "250", new Trans("000002", "251", "sent"));
        dao.modifyColum("00'3", "state", "void");
        ContentValues v = new ContentValues();
        v.put("amount", "0");
        // Worked result: after the three updates, rows 000001 and 000002 are both in state sent,
        // so this raw where-clause sets both amounts to 0, while 00'3, now void, keeps 100.
        dao.modifyColum("state = 'sent'", v);
        assertEquals("[000001/0/sent, 000002/0/sent, 00'3/100/void]", rows(dao.queryAll()));

        dao.deleteBy("000001");
        assertEquals("[000002/0/sent, 00'3/100/void]", rows(dao.queryAll()));
        dao.deleteAll();
        // An emptied table makes queryAll return null rather than an empty list, which is why
        // rows() passes null through.
        assertNull(dao.queryAll());
    }
}
