/*
 * Stores cameras and their media, preset, first-picture and alarm-message rows in one SQLite
 * database on the device. A caller builds a DatabaseUtil with a Context, calls open() to get a
 * writable handle through the nested helper, then uses the insert, query, update and delete
 * methods, and finally calls close(). Every data method uses the handle that open() sets, so
 * calling one before open() throws a NullPointerException. Rows in the other tables are tied to a
 * camera only by its did text, and deleteCamera clears them together. Alarm messages arrive as
 * JSON arrays and are inserted only when their did and id pair is new. deleteMessages hides them
 * by setting a flag instead of removing the rows.
 */
package object.p2pipcam.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.ArrayList;

import object.p2pipcam.bean.AlarmLogBean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DatabaseUtil {

	private final static String TAG = "DatabaseUtil";

	
	private static final String DATABASE_NAME = "p2p_camera_database";
	private static final String DATABASE_TABLE = "cameralist";
	/**
	 * Version handed to SQLiteOpenHelper. When a stored database has a lower version, onUpgrade
	 * runs instead of onCreate, so raising this value is what triggers the upgrade steps below.
	 */
	private static final int DATABASE_VERSION = 20220427;
	public static final String KEY_NAME = "name";
	public static final String KEY_DID = "did";
	public static final String KEY_USER = "user";
	public static final String KEY_PWD = "pwd";
	public static final String KEY_ID = "id";

	private static final String DATABASW_VIDEOPICTURE_TABLE = "cameravidpic";
	/**
	 * Values stored in the type column of cameravidpic. queryAllVideo, queryAllPicture and
	 * queryAllDownloaded each filter on one of the video, picture and download values.
	 */
	public static final String TYPE_CLOUD = "cloud";
	public static final String TYPE_PICTURE = "picture";
	public static final String TYPE_VIDEO = "video";
	public static final String TYPE_DOWNLOAD = "download";
	public static final String KEY_FILEPATH = "filepath";
	public static final String KEY_TYPE = "type";
	public static final String KEY_CREATETIME = "createtime";
	public static final String KEY_FILESIZE = "filesize";

	public static final String KEY_POSITION = "position";

	private static final String DATABASE_PRESENT_TABLE="present";


	/**
	 * 0 marks a visible alarm message and 1 a message hidden by deleteMessages. The message
	 * queries and counts keep only rows with 0.
	 */
	public static final String KEY_DEL_FLAG = "delflag";

	public static final String KEY_ALARMLOG_CONTENT = "content";
	private static final String DATABASE_ALARMLOG_TABLE = "alarmlog211114";

	private static final String DATABASE_FIRSTPIC_TABLE = "firstpic";


	private static final String CREATE_VIDEO_PICTURE_TABLE = "create table cameravidpic("
			+ "id integer primary key autoincrement, "
			+ "did text not null, "
			+ "filepath text not null, "
			+ "createtime text not null, "
			+ "filesize integer, "
			+ "type text not null" +
			");";

	private static final String CREATE_PRESENT_TABLE = "create table present("
			+ "id integer primary key autoincrement,"
			+ "did text not null, "
			+ "position text not null, "
			+ "filepath text not null)";

	/**
	 * Uses "if not exists" so the same statement can run both in onCreate and in onUpgrade on a
	 * database that already has the table. The id column has no autoincrement: addMessages fills
	 * it with the id from each JSON message, and the sinceTime queries compare against it. The
	 * date column holds digits without dashes.
	 */
	private static final String CREATE_ALARMLOG_TABLE = "create table if not exists " + DATABASE_ALARMLOG_TABLE + "(" +
			"id integer primary key, " +
			"createTime integer, " +
			"dataSeq integer, " +
			"date text not null, " +
			"time text not null, " +
			"msgType text not null, " +
			"did text not null, " +
			"picRes text not null, " +
			"recRes text not null, " +
			"url text not null, " +
			"zone text not null, " +
			"delflag integer" +
			");";

	private static final String CREATE_FIRSTPIC_TABLE = "create table firstpic("
			+ "id integer primary key autoincrement,"
			+ "did text not null, "
			+ "filepath text not null)";

	/**
	 * The table's own key is the autoincrement id, but the rest of the class finds and deletes
	 * cameras by did.
	 */
	private static final String CREATE_STUDENT_TABLE = "create table cameralist (id integer primary key autoincrement, "
			+ "name text not null, did text not null, user text not null,pwd text);";

	private final Context mCtx;

	/**
	 * onCreate builds all five tables, and only on a database file that has no version yet.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
			LuLog.i(TAG, "DatabaseHelper,,,,,, ");
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			LuLog.i(TAG, "Creating student_table: " + CREATE_STUDENT_TABLE);
			LuLog.i(TAG, "Creating Video_Picture_Table: " + CREATE_VIDEO_PICTURE_TABLE);
			LuLog.i(TAG, "Creating alarmlog_table: " + CREATE_ALARMLOG_TABLE);
			LuLog.i(TAG, "Creating Firstpic_table" + CREATE_FIRSTPIC_TABLE);

			db.execSQL(CREATE_STUDENT_TABLE);
			db.execSQL(CREATE_VIDEO_PICTURE_TABLE);
			db.execSQL(CREATE_ALARMLOG_TABLE);
			db.execSQL(CREATE_FIRSTPIC_TABLE);
			db.execSQL(CREATE_PRESENT_TABLE);

			System.out.println(">>>>>>>>>>>>>>>>>>>>>>!!!!!!!!!!!!!!!!1");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			LuLog.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);

			try {
				db.execSQL(CREATE_ALARMLOG_TABLE);
			} catch (Exception e) {
				LuLog.e(TAG, "upgrate alarmlog exception: " + e.toString());
			}

			try {
				db.execSQL("ALTER TABLE " + DATABASE_ALARMLOG_TABLE + " ADD " + "'zone' text DEFAULT '';");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public DatabaseUtil(Context ctx) {
		this.mCtx = ctx;
	}

	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;

	/**
	 * Makes a new helper on each call. The first getWritableDatabase on a file runs onCreate or
	 * onUpgrade before returning. Returns this so a caller can chain new DatabaseUtil(ctx).open().
	 */
	public DatabaseUtil open() throws SQLException {
		LuLog.d(TAG, "open");
		mDbHelper = new DatabaseHelper(mCtx);
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}

	/**
	 * Closes the database the helper opened. mDb still refers to that closed database, so open()
	 * must be called again before further queries.
	 */
	public void close() {
		LuLog.d(TAG, "close");
		mDbHelper.close();
	}

	/**
	 * Returns the new row id, or -1 when the insert fails. Nothing here stops two rows from
	 * sharing the same did.
	 */
	public long createCamera(String name, String deviceDid,
			String deviceUser, String pwd) {
		LuLog.d(TAG, "createCamera");
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_NAME, name);
		initialValues.put(KEY_DID, deviceDid);
		initialValues.put(KEY_USER, deviceUser);
		initialValues.put(KEY_PWD, pwd);
		return mDb.insert(DATABASE_TABLE, null, initialValues);
	}

	/**
	 * Removes the did's rows from the four dependent tables first, then the camera row. The result
	 * reflects only the cameralist delete. String.valueOf turns a null did into the text "null".
	 */
	public boolean deleteCamera(String did) {
		LuLog.d(TAG, "deleteCamera did");
		String[] whereArgs = new String[] { String.valueOf(did) };
		mDb.delete(DATABASE_FIRSTPIC_TABLE, KEY_DID + "=?", whereArgs);
		mDb.delete(DATABASW_VIDEOPICTURE_TABLE, KEY_DID + "=?", whereArgs);
		mDb.delete(DATABASE_ALARMLOG_TABLE, KEY_DID + "=?", whereArgs);
		mDb.delete(DATABASE_PRESENT_TABLE, KEY_DID + "=?", whereArgs);

		return mDb.delete(DATABASE_TABLE, KEY_DID + "=?", whereArgs) > 0;
	}

	/**
	 * Returns a cursor over every camera row. The caller must close it.
	 */
	public Cursor fetchAllCameras() {
		LuLog.d(TAG, "fetchAllCameras");
		return mDb.query(DATABASE_TABLE, new String[] { KEY_ID,KEY_NAME, KEY_DID,
				KEY_USER, KEY_PWD }, null, null, null, null, null);
	}

	/**
	 * Matches on oldDid so that the did itself can be changed. Only cameralist is updated, so rows
	 * in the other tables keep the old did.
	 */
	public boolean updateCamera(String oldDid, String name, String did, String user,
			String pwd) {
		LuLog.d(TAG, "updateCamera");
		ContentValues args = new ContentValues();
		args.put(KEY_NAME, name);
		args.put(KEY_DID, did);
		args.put(KEY_USER, user);
		args.put(KEY_PWD, pwd);
		return mDb.update(DATABASE_TABLE, args, KEY_DID + "=?",
				new String[] { String.valueOf(oldDid) }) > 0;
	}

	/**
	 * Nothing replaces an existing row. A second call with the same did and position adds another
	 * row, and queryAllPresent then returns both file paths.
	 */
	public long createPresent(String did, String position, String filepath){

		LuLog.d(TAG, "createPresent");
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_DID, did);
		initialValues.put(KEY_POSITION, position);
		initialValues.put(KEY_FILEPATH, filepath);

		return mDb.insert(DATABASE_PRESENT_TABLE, null, initialValues);

	}

	/**
	 * Returns only the filepath column. The position argument binds to the first placeholder and
	 * did to the second.
	 */
	public Cursor queryAllPresent(String did, String position){

		LuLog.d(TAG, "queryAllPresent");


		String sqlQuery = "select "+KEY_FILEPATH+" "
				+ "from "+DATABASE_PRESENT_TABLE+" where  "+KEY_POSITION+"=?" + " and "+KEY_DID+"=?";

		return mDb.rawQuery(sqlQuery, new String[] { String.valueOf(position), String.valueOf(did) });

	}

	/**
	 * Deletes every row with that did and position, and returns true if at least one was removed.
	 */
	public  boolean deleteOnePresent(String did, String position){

		LuLog.d(TAG, "deleteOnePresent");

		return mDb.delete(DATABASE_PRESENT_TABLE,KEY_DID + "=? and "+KEY_POSITION + "=?", new String[]{did,position}) > 0;

	}

	/**
	 * The type must be one of the TYPE_ values for a queryAll method to find the row. filesize
	 * goes into the integer column, while createtime is stored as text.
	 */
	public long createVideoOrPic(String did, String filepath,
			String type, String createtime, long filesize) {
		LuLog.d(TAG, "createVideoOrPic");
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_DID, did);
		initialValues.put(KEY_FILEPATH, filepath);
		initialValues.put(KEY_TYPE, type);
		initialValues.put(KEY_CREATETIME, createtime);
		initialValues.put(KEY_FILESIZE, filesize);
		return mDb.insert(DATABASW_VIDEOPICTURE_TABLE, null, initialValues);
	}

	/**
	 * The type value is written into the SQL as a literal, and only did is bound. Because
	 * createtime is text, the descending order compares strings, so "9" sorts above "10".
	 * Newest-first holds only when all values share one fixed-width format.
	 */
	public Cursor queryAllVideo(String did) {
		LuLog.d(TAG, "queryAllVideo");
		String sqlQuery = "select * from " + DATABASW_VIDEOPICTURE_TABLE
				+ " where  " + KEY_TYPE + "='" + TYPE_VIDEO + "'" + " and "
				+ KEY_DID + "=?" + " order by "
				+ KEY_CREATETIME + " desc";

		LuLog.d(TAG, "queryAllVideo sql:" + sqlQuery);

		return mDb.rawQuery(sqlQuery, new String[] { String.valueOf(did) });
	}

	/**
	 * Same query as queryAllVideo, filtered on the picture type.
	 */
	public Cursor queryAllPicture(String did) {
		LuLog.d(TAG, "queryAllPicture");
		String sqlQuery = "select * from " + DATABASW_VIDEOPICTURE_TABLE
				+ " where  " + KEY_TYPE + "='" + TYPE_PICTURE + "'" + " and "
				+ KEY_DID + "=?" + " order by "
				+ KEY_CREATETIME + " desc";

		LuLog.d(TAG, "queryAllPictrue sql:" + sqlQuery);

		return mDb.rawQuery(sqlQuery, new String[] { String.valueOf(did) });
	}

	/**
	 * Same query as queryAllVideo, filtered on the download type.
	 */
	public Cursor queryAllDownloaded(String did) {
		LuLog.d(TAG, "queryAllDownloaded");
		String sqlQuery = "select * from " + DATABASW_VIDEOPICTURE_TABLE
				+ " where  " + KEY_TYPE + "='" + TYPE_DOWNLOAD + "'" + " and "
				+ KEY_DID + "=?" + " order by "
				+ KEY_CREATETIME + " desc";

		LuLog.d(TAG, "queryAllDownloaded sql:" + sqlQuery);

		return mDb.rawQuery(sqlQuery, new String[] { String.valueOf(did) });
	}

	/**
	 * The date must equal createtime exactly. This is not a prefix match, so a date-only argument
	 * finds no rows whose createtime also carries a time.
	 */
	public Cursor queryVideoOrPictureByDate(String did, String date,
			String type) {
		LuLog.d(TAG, "queryVideoOrPictureByDate");
		String sqlQuery = "select * from " + DATABASW_VIDEOPICTURE_TABLE
				+ " where  " + KEY_TYPE + "=?" + " and "
				+ KEY_DID + "=?" + " and " + KEY_CREATETIME
				+ "=?";

		 return mDb.rawQuery(sqlQuery, new String[] { String.valueOf(type), String.valueOf(did), String.valueOf(date) });
	}

	/**
	 * Removes only rows matching did, filepath and type together. The file on disk is left in
	 * place.
	 */
	public boolean deleteVideoOrPicture(String did, String filepath, String type) {
		LuLog.d(TAG, "deleteVideoOrPicture");

		return mDb.delete(DATABASW_VIDEOPICTURE_TABLE, KEY_DID + "=? and "
				+ KEY_FILEPATH + "=? and " + KEY_TYPE + "=?",
				new String[] { did, filepath, type }) > 0;
	}

	/**
	 * Inserts the whole array inside one transaction. A message missing any required key throws
	 * JSONException, which skips only that message. Because id is the primary key, an insert whose
	 * id already exists under another did fails, and insert returns -1 without throwing.
	 */
	public void addMessages(JSONArray errs, String did) {
		LuLog.d(TAG, "addMessages....11");

		mDb.beginTransaction();

		int length = errs.length();
		for (int i = 0; i < length; i++) {
			LuLog.d(TAG, "addMessages....11------" + i);
			try {
				JSONObject obj = errs.getJSONObject(i);
				// 判断下当前消息是否已存在，若存在则忽略
				String sql = String.format("select * from %s where did = ? and id = ?", DATABASE_ALARMLOG_TABLE);
				Cursor cursor = mDb.rawQuery(sql, new String[] { String.valueOf(did), obj.getString(KEY_ID) });
				boolean exists = cursor.moveToNext();
				cursor.close();
				if (exists) {
					LuLog.d(TAG, "数据已存在，忽略。。。");
				} else {
					ContentValues values = new ContentValues();
					values.put(KEY_ID, obj.getString(KEY_ID));
					values.put("createTime", obj.getString("createTime"));
					values.put("dataSeq", obj.getString("dataSeq"));
					values.put("date", obj.getString("date"));
					values.put("time", obj.getString("time"));
					values.put("msgType", obj.getString("msgType"));
					values.put(KEY_DID, obj.getString(KEY_DID));
					values.put("picRes", obj.getString("picRes"));
					values.put("recRes", obj.getString("recRes"));
					values.put("url", obj.getString("url"));
					// Messages without a zone get an empty string, because the column is not null.
					if(obj.has("zone")){
						values.put("zone", obj.getString("zone"));
					}else {
						values.put("zone", "");
					}
					// New messages start visible.
					values.put(KEY_DEL_FLAG, 0);
					mDb.insert(DATABASE_ALARMLOG_TABLE, null, values);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Marking the transaction successful before endTransaction commits the inserts; without
		// it, endTransaction would roll all of them back.
		mDb.setTransactionSuccessful();
		mDb.endTransaction();
	}

	/**
	 * Appends the optional filters and pushes their values into args in the same order as the
	 * placeholders. For example, did "d", a null date, msgType "m" and count 0 gives args
	 * ["d","m"] with no limit clause. Dashes are stripped from the date so it matches the stored
	 * digit form. A count of zero or less returns every matching row.
	 */
	public ArrayList<AlarmLogBean> queryMessageForDevid(String did, int count, String msgType, String date) {
		ArrayList<AlarmLogBean> list = new ArrayList<>();
		ArrayList<String> args = new ArrayList<>();
		args.add(String.valueOf(did));

		String sql = String.format("select * from %s where did = ? and delflag = 0", DATABASE_ALARMLOG_TABLE);
		if (date != null) {
			sql += " and date = ?";
			args.add(date.replace("-", ""));
		}
		if (msgType != null) {
			sql += " and msgType = ?";
			args.add(msgType);
		}
		sql += " order by createTime desc";
		if (count > 0) {
			sql += String.format(" limit %d", count);
		}

		LuLog.d(TAG, "sqlite: " + sql);

		Cursor cursor = mDb.rawQuery(sql, args.toArray(new String[0]));
		while (cursor != null && cursor.moveToNext()) {
			AlarmLogBean bean = new AlarmLogBean(cursor);
			list.add(bean);
		}
		if (cursor != null) {
			cursor.close();
		}
		return list;
	}

	/**
	 * Adds id < sinceTime, written into the SQL with %d rather than bound, so the placeholder
	 * order is unchanged. For example, a sinceTime of 500 keeps only rows with ids up to 499.
	 */
	public ArrayList<AlarmLogBean> queryMessageForDevid(String did, int count, String msgType, String date, long sinceTime) {
		ArrayList<AlarmLogBean> list = new ArrayList<>();
		ArrayList<String> args = new ArrayList<>();
		args.add(String.valueOf(did));

		String sql = String.format("select * from %s where did = ? and delflag = 0 and id < %d", DATABASE_ALARMLOG_TABLE, sinceTime);
		if (date != null) {
			sql += " and date = ?";
			args.add(date.replace("-", ""));
		}
		if (msgType != null) {
			sql += " and msgType = ?";
			args.add(msgType);
		}
		sql += " order by createTime desc";
		if (count > 0) {
			sql += String.format(" limit %d", count);
		}

		LuLog.d(TAG, "sqlite: " + sql);

		Cursor cursor = mDb.rawQuery(sql, args.toArray(new String[0]));
		while (cursor != null && cursor.moveToNext()) {
			AlarmLogBean bean = new AlarmLogBean(cursor);
			list.add(bean);
		}
		if (cursor != null) {
			cursor.close();
		}
		return list;
	}

	/**
	 * Converts each eight-character stored date to a dashed form, so "abcdefgh" becomes
	 * "abcd-ef-gh". Dates of any other length are dropped.
	 */
	public ArrayList<String> allValidMessageDate(String did) {
		ArrayList<String> list = new ArrayList<>();

		String sql = String.format("select distinct date from %s where did = ? and delflag = 0 order by createTime desc", DATABASE_ALARMLOG_TABLE);
		Cursor cursor = mDb.rawQuery(sql, new String[] { String.valueOf(did) });
		while (cursor != null && cursor.moveToNext()) {
			String date = cursor.getString(0);
			if (date.length() == 8) {
				date = String.format("%s-%s-%s", date.substring(0, 4), date.substring(4, 6), date.substring(6, 8));
				list.add(date);
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		return list;
	}

	/**
	 * Counts by fetching every matching row and reading the cursor size. It uses the same
	 * sinceTime bound and flag filter as the paging query.
	 */
	public int msgCountForDevid(String did, long sinceTime) {
		String sql = String.format("select * from %s where did = ? and id < %d and delflag = 0", DATABASE_ALARMLOG_TABLE, sinceTime);
		Cursor cursor = mDb.rawQuery(sql, new String[] { String.valueOf(did) });
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	/**
	 * Because the order is ascending and only the first row is read, this returns the smallest id
	 * stored for the did. Hidden rows count too, since delflag is not checked. Returns -1 when did
	 * is null or has no messages.
	 */
	public long lastMessageForDevid(String did) {
		if (did == null) {
			return -1;
		}

		final long DATATIME = -1;
		String sql = String.format("select id from %s where did = ? order by id asc", DATABASE_ALARMLOG_TABLE);
		Cursor cursor = mDb.rawQuery(sql, new String[] { did });

		long id = cursor.moveToNext() ? cursor.getLong(0) : DATATIME;
		cursor.close();
		return id;
	}

	/**
	 * Hides the message by setting its flag. The row is matched on id alone, not on did. The local
	 * picture is then deleted; File.delete returns false on a missing file, but a null
	 * picLocalPath makes the File constructor throw NullPointerException.
	 */
	public void deleteMessages(AlarmLogBean bean) {
		ContentValues values = new ContentValues();
		values.put(KEY_DEL_FLAG, 1);
		mDb.update(DATABASE_ALARMLOG_TABLE, values, "id=?", new String[]{bean.msgid + ""});

		File file = new File(bean.picLocalPath);
		file.delete();
	}

	/**
	 * All flag updates share one transaction. The file deletions happen inside the loop and are
	 * not undone if the transaction is rolled back.
	 */
	public void deleteMessages(ArrayList<AlarmLogBean> list) {
		mDb.beginTransaction();
		for (AlarmLogBean bean : list) {
			ContentValues values = new ContentValues();
			values.put(KEY_DEL_FLAG, 1);
			mDb.update(DATABASE_ALARMLOG_TABLE, values, "id=?", new String[]{bean.msgid + ""});
			File file = new File(bean.picLocalPath);
			file.delete();
		}
		mDb.setTransactionSuccessful();
		mDb.endTransaction();
	}

	/**
	 * ----------------------首张图片----------------------
	 */
	public boolean addFirstpic(String did, String filepath) {
		// insert returns the new row id or -1, so a positive id gives true. Nothing prevents a
		// second row for the same did.
		LuLog.d(TAG, "addFirstpic");
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_DID, did);
		initialValues.put(KEY_FILEPATH, filepath);


		if(mDb.insert(DATABASE_FIRSTPIC_TABLE, null, initialValues) > 0) {
			return  true;
		}else{
			return  false;
		}


	}

	/**
	 * Rewrites every row for the did. A false result means no row matched; addFirstpic is the
	 * method that inserts one.
	 */
	public boolean updateFirstpic(String did, String filepath) {
		LuLog.d(TAG, "updateFirstpic");

		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_DID, did);
		initialValues.put(KEY_FILEPATH, filepath);

		return mDb.update(DATABASE_FIRSTPIC_TABLE, initialValues, KEY_DID + "=?", new String[] { String.valueOf(did) })>0;
	}

	/**
	 * Returns all columns of every row for the did. The caller must close the cursor.
	 */
	public Cursor queryFirstpic(String did) {

		LuLog.d(TAG, "queryFirstpic");

		String sqlQuery = "select * " + " from " + DATABASE_FIRSTPIC_TABLE + " where " + KEY_DID + "=?";

		return mDb.rawQuery(sqlQuery, new String[] { String.valueOf(did) });
	}
}
