/*
 * Exercises each A7MTDB query against the Robolectric database. Most list queries follow the
 * static current user set by A7MTDB.getUser. Rows are inserted through a helper that derives every
 * field from the message id, so the assertions can tell rows apart. Helpers drain a cursor into
 * one column's values and then close it. The last test covers the tables made per stamp: unread
 * and total counts, pages taken by count and offset, read marks, and rejection of a repeated
 * messageID.
 */
package id.lanviza.pro.a7meter.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class A7MTDBTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final A7MTDB db = new A7MTDB(app);

    /**
     * Title, body, image and text are built from the message id, for example t-m2 and img-m2 for
     * m2. The return value is the row id given by insertData.
     */
    private long insert(String messageId, String target, String date) {
        return db.insertData(messageId, target, "t-" + messageId, "b-" + messageId, "null", "0", "",
                "score", "img-" + messageId, "n-" + messageId, "false", date);
    }

    /**
     * Expects a cursor placed before its first row. It collects one column of every row, then
     * closes the cursor.
     */
    private static List<String> column(Cursor cursor, String name) {
        List<String> values = new ArrayList<>();
        while (cursor.moveToNext()) values.add(cursor.getString(cursor.getColumnIndex(name)));
        cursor.close();
        return values;
    }

    /**
     * Index 0 of each row array is its id.
     */
    private static List<String> ids(List<String[]> rows) {
        List<String> ids = new ArrayList<>();
        for (String[] row : rows) ids.add(row[0]);
        return ids;
    }

    @Test
    public void listHoldsTheUsersAndEveryonesNotificationsNewestFirst() {
        // Setting the user as "Alice" still matches rows stored for "alice". The list holds m4, m2
        // and m1: m3 belongs to another user, m2 has the empty target meant for everyone, and the
        // order is by date, newest first.
        A7MTDB.getUser("Alice");
        insert("m1", "alice", "2026/01/01 10:00:00");
        insert("m2", "", "2026/01/02 10:00:00");
        insert("m3", "bob", "2026/01/03 10:00:00");
        insert("m4", "alice", "2026/01/04 09:00:00");

        assertEquals(Arrays.asList("m4", "m2", "m1"), column(db.getData(), "messageId"));
    }

    @Test
    public void oneNotificationLoads() {
        insert("m1", "alice", "2026/01/01 10:00:00");
        long id = insert("m2", "alice", "2026/01/02 10:00:00");

        // get(id) returns the row as ContentValues, whose "message" key holds the body passed to
        // insertData.
        assertEquals(Arrays.asList("t-m2"), column(db.loadnotification(id), "title"));
        ContentValues values = db.get(id);
        assertEquals(id, (long) values.getAsLong("id"));
        assertEquals("t-m2", values.getAsString("title"));
        assertEquals("b-m2", values.getAsString("message"));
        assertEquals("img-m2", values.getAsString("imageurl"));
        assertEquals("2026/01/02 10:00:00", values.getAsString("date"));
    }

    @Test
    public void notificationsAreMarkedReadAndDeleted() {
        A7MTDB.getUser("alice");
        long first = insert("m1", "alice", "2026/01/01 10:00:00");
        insert("m2", "alice", "2026/01/02 10:00:00");

        // Both calls return the number of rows changed. In the newest-first list, m2 comes first
        // and is still "false", while m1, which was marked, is last and "true".
        assertEquals(1, db.readnotification(first, "true"));
        assertEquals(Arrays.asList("false", "true"), column(db.getData(), "isRead"));
        assertEquals(2, db.readallnotification("true"));
        assertEquals(Arrays.asList("true", "true"), column(db.getData(), "isRead"));
        // delete removes one row by id, and deleteAll removes every row.
        db.delete(first);
        assertEquals(Arrays.asList("m2"), column(db.getData(), "messageId"));
        db.deleteAll();
        assertEquals(0, db.getData().getCount());
    }

    @Test
    public void usersAndCountRowsFollowTheCurrentUser() {
        // Users are stored in lower case and matched in any case. So getUser() gives only the
        // current user, and getAllUser gives both.
        db.insertUser("Alice");
        db.insertUser("bob");
        A7MTDB.getUser("ALICE");
        assertEquals(Arrays.asList("alice"), column(db.getUser(), "username"));
        assertEquals(Arrays.asList("alice", "bob"), column(db.getAllUser(), "username"));

        // The count queries return only the current user's row. updateCount changes a row only
        // when both the id and the user match, so the same id under another user changes 0 rows.
        // getCountNull returns the row stored with an empty user.
        long alice = db.insertCount(3, "Alice");
        db.insertCount(7, "bob");
        db.insertCount(1, "");
        assertEquals(Arrays.asList("3"), column(db.getCount(), "count"));
        assertEquals(1, db.updateCount(alice, 4, "alice"));
        assertEquals(0, db.updateCount(alice, 9, "bob"));
        assertEquals(Arrays.asList("4"), column(db.getCount(), "count"));
        A7MTDB.getUser("bob");
        assertEquals(Arrays.asList("7"), column(db.getCount(), "count"));
        assertEquals(Arrays.asList("1"), column(db.getCountNull(), "count"));
    }

    @Test
    public void fingerprintRecordsAreFoundAndUpdatedByUserInAnyCase() {
        // The user is stored in lower case and looked up in any case. Columns 1 to 4 hold the
        // user, the password, the status and the device. An update with the wrong user changes
        // nothing.
        long alice = db.insertFingerprint("Alice", "pw", "off", "dev-1");
        db.insertFingerprint("bob", "pw2", "off", "dev-2");

        Cursor found = db.getUserFingerPrint("ALICE");
        assertTrue(found.moveToFirst());
        assertEquals(1, found.getCount());
        assertEquals("alice|pw|off|dev-1", found.getString(1) + "|" + found.getString(2) + "|" + found.getString(3) + "|" + found.getString(4));
        found.close();
        assertEquals(0, db.updateFingerprint((int) alice, "bob", "on"));
        assertEquals(1, db.updateFingerprint((int) alice, "ALICE", "on"));
        assertEquals(Arrays.asList("on"), column(db.getUserFingerPrint("alice"), "status"));
        assertEquals(Arrays.asList("off"), column(db.getUserFingerPrint("bob"), "status"));
    }

    /**
     * Each stamp gets its own table. getlastidnotif gives 0 while the table is empty, and the
     * highest id once rows are stored.
     */
    @Test
    public void perStampTablesCountPageLoadAndMarkRead() throws Exception {
        String stamp = "1700000000";
        db.CreateNotifDb(app, stamp);
        assertTrue(db.isNotifEmpty(app, stamp));
        assertEquals(0, db.getlastidnotif(app, stamp));
        for (int i = 1; i <= 5; i++) {
            db.InsertNotif(app, stamp, i, "t" + i, "c" + i, "0", "http://x.example/" + i, "m" + i);
        }
        assertFalse(db.isNotifEmpty(app, stamp));
        assertEquals(5, db.getlastidnotif(app, stamp));
        assertEquals(5, db.CountNotif(app, stamp));

        // The newest rows come first. Index 5 is the read flag. nextNotif takes a count and then
        // an offset: with 2 and 2 it skips ids 5 and 4 and gives 3 and 2.
        List<String[]> page = db.readNotif(app, stamp, 2);
        assertEquals(Arrays.asList("5", "4"), ids(page));
        assertArrayEquals(new String[]{"5", "t5", "c5", "0", "http://x.example/5", "0"}, Arrays.copyOf(page.get(0), 6));
        assertNotNull(page.get(0)[6]);
        assertEquals(Arrays.asList("3", "2"), ids(db.nextNotif(app, stamp, 2, 2)));
        assertArrayEquals(new String[]{"t3", "c3", "0", "http://x.example/3"}, db.loadnotif(app, stamp, 3));

        // Marking id 3 read drops the unread count from 5 to 4, while the total stays at 5. With
        // count 1 and offset 2, nextNotif gives id 3 alone, with flag "1".
        db.readednotif(app, stamp, 3);
        assertEquals(4, db.CountNotif(app, stamp));
        assertEquals(5, db.CountAllNotif(app, stamp));
        assertEquals("1", db.nextNotif(app, stamp, 1, 2).get(0)[5]);

        // Storing a messageID that is already present throws SQLiteConstraintException, and the
        // total stays at 5.
        try {
            db.InsertNotif(app, stamp, 6, "t6", "c6", "0", "", "m1");
            fail("a repeated messageID was stored");
        } catch (SQLiteConstraintException expected) {
        }
        assertEquals(5, db.CountAllNotif(app, stamp));
    }
}
