/*
 * Keeps saved login users in one SQLite table, tusers, moving rows in and out through Users
 * objects. The id column is never copied into Users. Every update and delete matches rows by
 * username, and readers take columns 1 to 4 by position in table order. The lastused column works
 * as a 0/1 flag: getLastUser returns the first row where it is 1. Calling updateUsersLast to zero
 * every row before updateUsersRememberLast sets one leaves a single flagged row.
 */
package com.sollatec.vts.roadmaster_new;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class UserDatabaseHandler extends SQLiteOpenHelper {
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on an existing database.
	 */
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "tuserDB";
	private static final String TABLE_USERS= "tusers";
	private static final String KEY_ID= "id";
	private static final String KEY_USERNAME= "username";
	private static final String KEY_PASSWORD= "password";
	private static final String KEY_REMEMBERED= "remembered";
	private static final String KEY_LASTUSED= "lastused";

	/**
	 * Lets a caller choose the file name and version; the one-argument constructor uses tuserDB
	 * version 1.
	 */
	public UserDatabaseHandler(Context context, String name,
	SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	public UserDatabaseHandler(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	// Column order id, username, password, remembered, lastused is what the positional
	// getString(1) to getString(4) reads rely on.
	String CREATE_TABLE= "CREATE TABLE " + TABLE_USERS + "(" + KEY_ID
	+ " INTEGER PRIMARY KEY AUTOINCREMENT," + KEY_USERNAME + " VARCHAR,"
	+ KEY_PASSWORD + " VARCHAR," +KEY_REMEMBERED+" INTEGER DEFAULT 0,"+KEY_LASTUSED+" INTEGER DEFAULT 0"+")";
	Log.w("UserDB","Table created");
	db.execSQL(CREATE_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i("UserDB","Table upgraded???");
	}

	public void addUser(Users user) {
	SQLiteDatabase db = this.getWritableDatabase();
	ContentValues values = new ContentValues();
	values.put(KEY_USERNAME, user.getusername());
	values.put(KEY_PASSWORD, user.getpassword());
	values.put(KEY_REMEMBERED, user.getremember());
	values.put(KEY_LASTUSED, user.getlast());

	// KEY_PASSWORD is the null-column hack, letting an empty values set insert a row with a NULL
	// password; username has no unique constraint, so adding the same name twice creates two rows.
	db.insert(TABLE_USERS, KEY_PASSWORD, values);
	Log.w("UserDB","user added");
	}

	public int updateUsersPassword(Users user) {
	SQLiteDatabase db = this.getWritableDatabase();
	ContentValues values = new ContentValues();
	values.put(KEY_PASSWORD, user.getpassword());
	Log.w("UserDB","update password");
	// Returns the number of rows changed, 0 when no row has that username.
	return db.update(TABLE_USERS, values, KEY_USERNAME+" = ?",new String[] { String.valueOf(user.getusername()) });
	}
	
	public int updateUsersRememberLast(Users user) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(KEY_REMEMBERED, user.getremember());
		values.put(KEY_LASTUSED, user.getlast());
		Log.w("UserDB","update remember last");
		return db.update(TABLE_USERS, values, KEY_USERNAME+" = ?",new String[] { String.valueOf(user.getusername()) });
	}
	
	public int updateUsersLast() {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(KEY_LASTUSED, 0);
		Log.w("UserDB","setlast 0 of all");
		// A null where-clause applies the change to every row.
		return db.update(TABLE_USERS, values, null, null);
	}

	public void deleteUser(Users user) {
	SQLiteDatabase db = this.getWritableDatabase();
	db.delete(TABLE_USERS, KEY_USERNAME + " = ?", new String[] { String.valueOf(user.getusername()) });
	Log.w("UserDB","delete user");
	// Closes the shared database; later calls to getWritableDatabase or getReadableDatabase open
	// it again.
	db.close();
	}

	public int getUsersCount() {
	int count = 0;
	// Counts by loading every row and asking the cursor for its size.
	String countQuery = "SELECT  * FROM " + TABLE_USERS;
	SQLiteDatabase db = this.getReadableDatabase();
	Cursor cursor = db.rawQuery(countQuery, null);
	if (cursor != null) {
		count = cursor.getCount();
	}
	cursor.close();
	Log.w("UserDB","get total users");
	return count;
	}


	Users getLastUser() {
		
		Users user = null;
		SQLiteDatabase db = this.getReadableDatabase();
		// Returns the first row flagged 1, or null when none is.
		String selectQuery = "SELECT  * FROM " + TABLE_USERS+" WHERE "+KEY_LASTUSED+" = "+1;
		Cursor cursor = db.rawQuery(selectQuery, null);
		if (cursor.moveToFirst()) { 
		// Columns 3 and 4 are read as strings and parsed, so a NULL there would make parseInt
		// throw.
		user = new Users(cursor.getString(1),cursor.getString(2),Integer.parseInt(cursor.getString(3)),Integer.parseInt(cursor.getString(4)));
		}
		cursor.close();
		Log.w("UserDB","get LAST user");
		return user;
	}
	
	
	Users getUser(String username) {
	SQLiteDatabase db = this.getReadableDatabase();
	Users user = null;
	// Lists the columns explicitly in table order so the positional reads below match
	// getLastUser's.
	Cursor cursor = db.query(TABLE_USERS, new String[] { KEY_ID,
	KEY_USERNAME, KEY_PASSWORD,KEY_REMEMBERED,KEY_LASTUSED }, KEY_USERNAME+ "=?",
	new String[] { String.valueOf(username) }, null, null, null, null);
	if (cursor.moveToFirst()) { 
		user = new Users(cursor.getString(1),
		cursor.getString(2),Integer.parseInt(cursor.getString(3)),Integer.parseInt(cursor.getString(4)));
	}
	cursor.close();
	Log.w("UserDB","get single user");
	return user;
	}


	public List<Users> getAllUsers() {
	List<Users> userList = new ArrayList<Users>();
	String selectQuery = "SELECT  * FROM " + TABLE_USERS;
	// Returns rows in scan order, or an empty list for an empty table.
	SQLiteDatabase db = this.getWritableDatabase();
	Cursor cursor = db.rawQuery(selectQuery, null);
	if (cursor.moveToFirst()) {
	do {
	Users user = new Users();
	user.setusername(cursor.getString(1));
	user.setpassword(cursor.getString(2));
	user.setremember(Integer.parseInt(cursor.getString(3)));
	user.setlast(Integer.parseInt(cursor.getString(4)));
	userList.add(user);
	} while (cursor.moveToNext());
	}
	cursor.close();
	Log.w("UserDB","get all users");
	return userList;
	}


	public List<String> getAllMobiles(){
		List<String> userList = new ArrayList<String>();
		String selectQuery = "SELECT  * FROM " + TABLE_USERS;
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);
		if (cursor.moveToFirst()) {
			do {
				// Keeps only the username column of each row.
				userList.add(cursor.getString(1));
			} while (cursor.moveToNext());
		}
		cursor.close();
		Log.w("UserDB","get all users usernamees");
		return userList;
	}

	public int dummygetmaxid(){
		int maxid = 0;
		SQLiteDatabase db = this.getReadableDatabase();
		// The aggregate always yields one row, so moveToFirst succeeds even when the table is
		// empty.
		String selectQuery = "SELECT  MAX("+KEY_ID+") FROM " + TABLE_USERS;
		Cursor c = db.rawQuery(selectQuery, null);
		if (c.moveToFirst()) {
			maxid = c.getInt(0);
			Log.w("UserDB","get max id");
		}
		c.close();
		return maxid;
	}
}
