/*
 * Stores notifications and a few per-user records in two SQLite files. The methods that take a
 * Context and a tstamp open A7MTDB-1.db on each call. They work on a table named notif_ followed
 * by that tstamp and close the file before returning. CreateNotifDb must run first for a given
 * tstamp, since the other tstamp methods query that table without creating it. Most methods
 * without a Context go through SimpleSQLiteOpenHelper on notification.db, which builds its
 * notification, count, user and fingerprint tables on first open. The static userid, set by
 * getUser(String), is the filter value for getData, getCount and getUser(), so it has to be set
 * before they run.
 */
package id.lanviza.pro.a7meter.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class  A7MTDB {

  /**
   * Lower-cased username shared by all instances; it is assigned only in getUser(String) and read
   * as the query argument in getData, getCount and getUser().
   */
  static String userid;
  public static final String DATABASE_NAME = "A7MTDB-1.db";
  /**
   * Passed as the second argument of Context.openOrCreateDatabase, which the platform reads as
   * mode flags, not as a schema version.
   */
  public static final int DATABASE_VERSION = 0;

  /**
   * Handle for A7MTDB-1.db, reassigned on entry by every tstamp method, so no open state is meant
   * to carry over between those calls.
   */
  private SQLiteDatabase db;
  /**
   * Set by openDatabase and by the helper's onCreate, and read only by close(), so close() needs
   * openDatabase to have run first; the helper-based methods use local variables of the same name,
   * not this field.
   */
  SQLiteDatabase dbase;
  private SQLiteOpenHelper _openHelper;

  /**
   * Only builds the helper; no file is opened until a method asks for a database.
   */
  public A7MTDB(Context context) {
    _openHelper = new SimpleSQLiteOpenHelper(context);
  }

    /**
     * Opening for write here makes the helper run onCreate if notification.db does not exist yet,
     * creating its four tables.
     */
    public void openDatabase() {
        this.dbase = this._openHelper.getWritableDatabase();
    }
    public void close(){
      this.dbase.close();
    }
      /**
       * id is the primary key and is chosen by the caller, messageID is unique so a repeated
       * message ID makes InsertNotif throw, and date defaults to the insert time.
       */
      public void CreateNotifDb(Context context,String tstamp){
          db = context.openOrCreateDatabase(DATABASE_NAME,DATABASE_VERSION,null); //***************NOTIFICATION***************//
          db.execSQL("CREATE TABLE IF NOT EXISTS `notif_"+ tstamp +"` (`id` int(255), `messageID` VARCHAR(255) not null unique ,`title` VARCHAR(255),`content` longtext,`isLink` int(2),`LinkURI` longtext, `is_read` int(2),`date` TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,PRIMARY KEY (`id`));");
          db.close();
      }
      /**
       * Counts unread rows: InsertNotif stores is_read as '0' and readednotif sets it to '1'.
       */
      public int CountNotif(Context context,String tstamp){
          db = context.openOrCreateDatabase(DATABASE_NAME,DATABASE_VERSION,null);
          Cursor cur = db.rawQuery("SELECT count(*) FROM `notif_"+tstamp+"` WHERE `is_read` = '0'",null);
          cur.moveToFirst();
          int count = cur.getInt(0);
          cur.close();
          db.close();
          return count;
      }
    /**
     * WHERE 1 matches every row, so this returns the same number as the count isNotifEmpty checks.
     */
    public int CountAllNotif(Context context,String tstamp){
        db = context.openOrCreateDatabase(DATABASE_NAME,DATABASE_VERSION,null);
        Cursor cur = db.rawQuery("SELECT count(*) FROM `notif_"+tstamp+"` WHERE 1",null);
        cur.moveToFirst();
        int count = cur.getInt(0);
        cur.close();
        db.close();
        return count;
    }
      /**
       * count(*) always yields one row, so reading column 0 after moveToFirst works even when the
       * table is empty.
       */
      public boolean isNotifEmpty(Context context,String tstamp){
          db = context.openOrCreateDatabase(DATABASE_NAME,DATABASE_VERSION,null);
          Cursor cur = db.rawQuery("SELECT count(*) FROM `notif_"+tstamp+"`",null);
          cur.moveToFirst();
          boolean empty = cur.getInt(0) <= 0;
          cur.close();
          db.close();
          return empty;
      }
      /**
       * Returns 0 for an empty table, otherwise the highest id, found by checking the count first
       * and then taking the top id in descending order; ids 3, 7 and 5 give 7.
       */
      public int getlastidnotif(Context context,String tstamp) {
          db = context.openOrCreateDatabase(DATABASE_NAME,DATABASE_VERSION,null);
          Cursor cur = db.rawQuery("SELECT count(*) FROM `notif_"+tstamp+"`",null);
          cur.moveToFirst();
          int lastid = 0;
          if(cur.getInt(0) > 0){
              Cursor id = db.rawQuery("SELECT `id` FROM `notif_"+tstamp+"` WHERE 1 ORDER BY `id` DESC LIMIT 1;",null);
              id.moveToFirst();
              if(id == null) return 0;
              lastid = id.getInt(0);
              id.close();
          }
          cur.close();
          db.close();
          return lastid;
      }

      /**
       * Values are bound through placeholders, and is_read is fixed at '0' so the new row counts
       * as unread in CountNotif; isLink arrives as a String although the column is declared int.
       */
      public void InsertNotif(Context context,String tstamp, int id,String title,String content,String isLink,String LinkURI,String MessageID) throws Exception{
          db = context.openOrCreateDatabase(DATABASE_NAME,DATABASE_VERSION,null);
  db.execSQL("INSERT INTO `notif_"+tstamp+"` (`id`,`title`, `content`, `isLink`, `LinkURI`, `is_read`, `messageID`) VALUES (?,?,?,?,?,'0',?)",
                new Object[]{id, title, content, isLink, LinkURI, MessageID});
        db.close();
      }
      /**
       * Returns up to limit rows, highest id first, each as a 7-element array: id, title, content,
       * isLink, LinkURI, is_read, date. An empty table gives an empty list.
       */
      public List<String[]> readNotif(Context context,String tstamp,int limit) {
          db = context.openOrCreateDatabase(DATABASE_NAME, DATABASE_VERSION, null);
          Cursor cur = db.rawQuery("SELECT * FROM `notif_" + tstamp + "` WHERE 1 ORDER BY `id` DESC LIMIT 0," + limit + ";", null);
          cur.moveToFirst();
          List<String[]> notif = new ArrayList<String[]>();
          // looping through all rows and adding to list
          if (cur.moveToFirst()) {
              do {
                  String[] ntfd = new String[7];
                  int id = cur.getInt(cur.getColumnIndex("id"));
                  String title = cur.getString(cur.getColumnIndex("title"));
                  String content = cur.getString(cur.getColumnIndex("content"));
                  int isLink = cur.getInt(cur.getColumnIndex("isLink"));
                  String LinkURI = cur.getString(cur.getColumnIndex("LinkURI"));
                  int ir = cur.getInt(cur.getColumnIndex("is_read"));
                  String date = cur.getString(cur.getColumnIndex("date"));

                  ntfd[0] = Integer.toString(id);
                  ntfd[1] = title;
                  ntfd[2] = content;
                  ntfd[3] = Integer.toString(isLink);
                  ntfd[4] = LinkURI;
                  ntfd[5] = Integer.toString(ir);
                  ntfd[6] = date;

                  // Adding notification to list
                  notif.add(ntfd);
              } while (cur.moveToNext());

          }
          cur.close();
          db.close();
          // return notification list
          return notif;
      }
      /**
       * Pages through the same ordering as readNotif: LIMIT offset,limit skips offset rows, so
       * limit 10 with offset 10 returns the 11th to 20th highest ids. The array layout matches
       * readNotif.
       */
      public List<String[]> nextNotif(Context context,String tstamp,int limit,int offset) {
          db = context.openOrCreateDatabase(DATABASE_NAME, DATABASE_VERSION, null);
          Log.d("MIME","SELECT * FROM `notif_" + tstamp + "` WHERE 1 ORDER BY `id` DESC LIMIT "+offset+"," + limit + ";");
          Cursor cur = db.rawQuery("SELECT * FROM `notif_" + tstamp + "` WHERE 1 ORDER BY `id` DESC LIMIT "+offset+"," + limit + ";", null);
          cur.moveToFirst();
          List<String[]> notif = new ArrayList<String[]>();
          // looping through all rows and adding to list
          if (cur.moveToFirst()) {
              do {
                  String[] ntfd = new String[7];
                  int id = cur.getInt(cur.getColumnIndex("id"));
                  String title = cur.getString(cur.getColumnIndex("title"));
                  String content = cur.getString(cur.getColumnIndex("content"));
                  int isLink = cur.getInt(cur.getColumnIndex("isLink"));
                  String LinkURI = cur.getString(cur.getColumnIndex("LinkURI"));
                  int ir = cur.getInt(cur.getColumnIndex("is_read"));
                  String date = cur.getString(cur.getColumnIndex("date"));


                  ntfd[0] = Integer.toString(id);
                  ntfd[1] = title;
                  ntfd[2] = content;
                  ntfd[3] = Integer.toString(isLink);
                  ntfd[4] = LinkURI;
                  ntfd[5] = Integer.toString(ir);
                  ntfd[6] = date;

                  // Adding notification to list
                  notif.add(ntfd);
              } while (cur.moveToNext());

          }
          cur.close();
          db.close();
          // return notification list
          return notif;
      }
      /**
       * Returns title, content, isLink and LinkURI for one id, in that order, with isLink read as
       * a string; the first row is read without checking that it exists, so an id with no row
       * makes the getString calls throw.
       */
      public String[] loadnotif(Context context,String tstamp,int idnotif){
          db = context.openOrCreateDatabase(DATABASE_NAME,DATABASE_VERSION,null);
          String[] notif = new String[4];
          String query = "SELECT `title`,`content`,`isLink`,`LinkURI` FROM `notif_"+tstamp+"` WHERE `id` = "+idnotif;
          Cursor cur = db.rawQuery(query,null);
          cur.moveToFirst();
          notif[0] = cur.getString(cur.getColumnIndex("title"));
          notif[1] = cur.getString(cur.getColumnIndex("content"));
          notif[2] = cur.getString(cur.getColumnIndex("isLink"));
          notif[3] = cur.getString(cur.getColumnIndex("LinkURI"));
          cur.close();
          db.close();
          return notif;
      }
      /**
       * Marks one row read so it drops out of CountNotif; an id with no row changes nothing.
       */
      public void readednotif(Context context, String tstamp,int idnotif){
          db = context.openOrCreateDatabase(DATABASE_NAME,DATABASE_VERSION,null);
          String query = "UPDATE `notif_"+tstamp+ "` SET `is_read` = '1' WHERE `id` = "+idnotif;
          db.execSQL(query);
          db.close();

      }

  /**
   * Declared as an inner class so onCreate can hand the new database to the outer dbase field; it
   * opens notification.db at schema version 1.
   */
  class SimpleSQLiteOpenHelper extends SQLiteOpenHelper {
    SimpleSQLiteOpenHelper(Context context) {
      super(context,"notification.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase dbase) {
      // Apart from the keys every column is text, so isRead, isLink and date hold strings and
      // getData's ORDER BY date sorts the dates as text.
      dbase.execSQL("create table notification (_id integer primary key autoincrement, " +
              "messageId text, target text, title text, body text, webbody text, isLink text, LinkURI text, type text, imgntf text, NotifMessage text, isRead text, date text)");
      
      // getCount and updateCount match rows on the user column; insertCount lower-cases it before
      // storing.
      dbase.execSQL("create table count (_id integer primary key autoincrement, count integer, user text)");
      dbase.execSQL("create table user (_id integer primary key autoincrement, username text)");

      // insertFingerprint, getUserFingerPrint and updateFingerprint all lower-case the username,
      // so lookups ignore the case the name was first given in.
      dbase.execSQL("create table fingerprint (_id integer primary key autoincrement, username text, password text, status text, device text)");
      A7MTDB.this.dbase = dbase;
    }

    /**
     * Left empty, so raising the version passed to the constructor would leave the existing tables
     * as they are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase dbase, int oldVersion, int newVersion) {
    }
  }

  /**
   * Returns rows targeted at userid plus rows whose target is empty, latest date first; the cursor
   * stays open, so the caller closes it and the database stays open for it.
   */
  public Cursor getData() {
    SQLiteDatabase dbase = _openHelper.getReadableDatabase();
    if (dbase == null) {
      return null;
    }

    String sql = "SELECT * FROM notification WHERE target = ? OR target = '' ORDER BY date DESC";
    Log.e("userrrr", userid);
    return dbase.rawQuery(sql, new String[]{String.valueOf(userid)});
  }

  /**
   * Returns the counter rows for userid; the caller closes the cursor.
   */
  public Cursor getCount() {
    SQLiteDatabase dbase = _openHelper.getReadableDatabase();
    if (dbase == null) {
      return null;
    }

    String sql = "SELECT * FROM count WHERE user = ?";
    return dbase.rawQuery(sql, new String[]{String.valueOf(userid)});
  }

    /**
     * Matches only rows whose user value is empty, as opposed to the per-user rows getCount
     * returns.
     */
    public Cursor getCountNull() {
      SQLiteDatabase dbase = _openHelper.getReadableDatabase();
      if (dbase == null) {
        return null;
      }

      String sql = "SELECT * FROM count WHERE user = ''";
      return dbase.rawQuery(sql, null);
    }
    
  /**
   * insertUser and getUser(String) both lower-case the name, so this matches regardless of the
   * case it was given in.
   */
  public Cursor getUser() {
    SQLiteDatabase dbase = _openHelper.getReadableDatabase();
    if (dbase == null) {
      return null;
    }

    String sql = "SELECT * FROM user WHERE username = ?";
    return dbase.rawQuery(sql, new String[]{String.valueOf(userid)});
  }


  public Cursor getAllUser() {
    SQLiteDatabase dbase = _openHelper.getReadableDatabase();
    if (dbase == null) {
      return null;
    }

    String sql = "SELECT * FROM user";
    return dbase.rawQuery(sql, null);
  }

  

  /**
   * Reads one notification into ContentValues under the keys id, title, message, imageurl and
   * date, renaming body to message and imgntf to imageurl. A missing id yields empty values, not
   * null.
   */
  public ContentValues get(long id) {
    SQLiteDatabase dbase = _openHelper.getReadableDatabase();
    if (dbase == null) {
      return null;
    }

    ContentValues values = new ContentValues();
    String sql = "select _id, title, body, imgntf, date from notification where _id = ?";
    String[] selectionArgs = { String.valueOf(id) };
    Cursor cursor = dbase.rawQuery(sql, selectionArgs);
    if (cursor.moveToNext()) {
      values.put("id", cursor.getLong(0));
      values.put("title", cursor.getString(1));
      values.put("message", cursor.getString(2));
      values.put("imageurl", cursor.getString(3));
      values.put("date", cursor.getString(4));
    }
    cursor.close();
    dbase.close();
    return values;
  }


  /**
   * Lower-cases the argument to match how insertFingerprint stores names; the caller closes the
   * returned cursor.
   */
  public Cursor getUserFingerPrint(String user) {
    SQLiteDatabase dbase = _openHelper.getReadableDatabase();
    if (dbase == null) {
      return null;
    }

    String sql = "SELECT * FROM fingerprint WHERE username=?";
    return dbase.rawQuery(sql, new String[]{user.toLowerCase()});
  }

  /**
   * Returns the id from SQLiteDatabase.insert, which is -1 when the insert fails; 0 is returned
   * only when no database was obtained.
   */
  public long insertFingerprint(String user, String password, String status, String device) {
    long rowId = 0;
    SQLiteDatabase dbase = _openHelper.getWritableDatabase();
    if (dbase == null) {
      return rowId;
    }

    ContentValues values = new ContentValues();
    values.put("username", user.toLowerCase());
    values.put("password", password);
    values.put("status", status);
    values.put("device", device);
    rowId = dbase.insert("fingerprint", null, values);
    dbase.close();

    return rowId;
  }


  /**
   * Changes only status, on the row matching both the id and the lower-cased username; rowId
   * actually holds the number of rows updated, so 0 means no match.
   */
  public long updateFingerprint(int id, String username, String status) {
    long rowId = 0;
    SQLiteDatabase dbase = _openHelper.getWritableDatabase();
    if (dbase == null) {
      return rowId;
    }

    ContentValues values = new ContentValues();
    Log.e("status", status);
    values.put("status", status);

    // The id is concatenated into the clause while the username is bound as an argument.
    rowId = dbase.update("fingerprint", values, "_id="+id+" AND username=?", new String[]{username.toLowerCase()});
    dbase.close();

    return rowId;
  }
  
  public long insertData(String messageId, String target, String title, String body, String webbody, String isLink, String LinkURI, String type, String imgntf, String NotifMessage, String isRead, String date) {
    long rowId = 0;
    SQLiteDatabase dbase = _openHelper.getWritableDatabase();
    if (dbase == null) {
      return rowId;
    }

    ContentValues values = new ContentValues();
    values.put("messageId", messageId);
    values.put("target", target);
    values.put("title", title);
    values.put("body", body);
    values.put("webbody", webbody);
    values.put("isLink", isLink);
    values.put("LinkURI", LinkURI);
    values.put("type", type);
    // SQLite column names are case-insensitive, so imgNtf is stored in the imgntf column.
    values.put("imgNtf", imgntf);
    values.put("NotifMessage", NotifMessage);
    values.put("isRead", isRead);
    values.put("date", date);
    rowId = dbase.insert("notification", null, values);
    dbase.close();

    return rowId;
  }

  /**
   * Returns the new row id, or -1 if the insert fails.
   */
  public long insertCount(Integer count, String user) {
    long rowId = 0;
    SQLiteDatabase dbase = _openHelper.getWritableDatabase();
    if (dbase == null) {
      return rowId;
    }

    ContentValues values = new ContentValues();
    values.put("count", count);
    values.put("user", user.toLowerCase());
    rowId = dbase.insert("count", null, values);
    dbase.close();

    return rowId;
  }

  /**
   * The new row id is logged and returned; -1 means the insert failed.
   */
  public long insertUser(String user) {
    long rowId = 0;
    SQLiteDatabase dbase = _openHelper.getWritableDatabase();
    if (dbase == null) {
      return rowId;
    }

    ContentValues values = new ContentValues();
    values.put("username", user.toLowerCase());
    rowId = dbase.insert("user", null, values);
    Log.e("userid", String.valueOf(rowId));
    dbase.close();

    return rowId;

  }

  /**
   * Putting _id back to its own value leaves only count changing; the row must match both the id
   * and the lower-cased username, and the number of rows updated is returned.
   */
  public long updateCount(long id, long count, String username) {
    long rowId = 0;
    SQLiteDatabase dbase = _openHelper.getWritableDatabase();
    if (dbase == null) {
      return rowId;
    }

    ContentValues values = new ContentValues();
    values.put("_id", id);
    values.put("count", count);
    values.put("user", username.toLowerCase());

    rowId = dbase.update("count", values, "_id="+id+" AND user=?", new String[]{username.toLowerCase()});
    dbase.close();

    return rowId;
  }

  /**
   * Returns a cursor over at most one row, since _id is the primary key; the caller closes it.
   */
  public Cursor loadnotification(long id) {
    SQLiteDatabase dbase = _openHelper.getWritableDatabase();
    if (dbase == null) {
      return null;
    }

    String sql = "SELECT * FROM notification WHERE _id = '"+id+"'";
    return dbase.rawQuery(sql, null);
  }

  /**
   * Sets isRead on one row and returns how many rows changed, 0 when the id is absent.
   */
  public long readnotification(long id, String isRead) {
    long rowId = 0;
    SQLiteDatabase dbase = _openHelper.getWritableDatabase();
    if (dbase == null) {
      return rowId;
    }

    ContentValues values = new ContentValues();
    values.put("isRead", isRead);

    rowId = dbase.update("notification", values, "_id = ?", new String[]{String.valueOf(id)});
    dbase.close();

    return rowId;
  }


  /**
   * With no WHERE clause every notification, whatever its target, gets the given isRead; the
   * return value is the number of rows changed.
   */
  public long readallnotification(String isRead) {
    long rowId = 0;
    SQLiteDatabase dbase = _openHelper.getWritableDatabase();
    if (dbase == null) {
      return rowId;
    }

    ContentValues values = new ContentValues();
    values.put("isRead", isRead);

    rowId = dbase.update("notification", values, null, null);
    dbase.close();

    return rowId;
  }
  

  /**
   * A missing id deletes nothing and raises no error.
   */
  public void delete(long id) {
    SQLiteDatabase dbase = _openHelper.getWritableDatabase();
    if (dbase == null) {
      return;
    }
    dbase.delete("notification", "_id = ?", new String[] { String.valueOf(id) });
    dbase.close();
  }

  /**
   * Empties the notification table only; the count, user and fingerprint tables are left alone.
   */
  public void deleteAll() {
    SQLiteDatabase dbase = _openHelper.getWritableDatabase();
    if (dbase == null) {
      return;
    }
    dbase.delete("notification", null, null);
    dbase.close();
  }

  /**
   * Despite its name this sets userid, lower-cased, for the filter queries; call it before
   * getData, getCount or getUser(). A null username throws.
   */
  public static void getUser(String username) {
    userid = username.toLowerCase();
  }


}
