/*
 * SQLite storage in webapp.db with two tables: LoginInfoEX holds server, user name and password
 * rows, and Advertise holds rows keyed by id. query, update and delete take a column-to-value map,
 * which buildWhere turns into equality tests joined by AND with bound arguments. query returns the
 * matching rows as a JSON array with one object per row. Each public method opens the database and
 * closes it in finally, so no connection stays open between calls. A version change drops both
 * tables and creates them again, and their rows are lost.
 */
package com.brivozo.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class DBHelper extends SQLiteOpenHelper {
	public DBHelper(Context context) {
		// Version 1. Raising this number makes the next open run onUpgrade.
		super(context, "webapp.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS \"LoginInfoEX\" (\"UserServer\" TEXT, \"UserName\" TEXT, \"pwd\" TEXT)");
		db.execSQL("CREATE TABLE IF NOT EXISTS \"Advertise\" (\"id\" INTEGER PRIMARY KEY, \"image\" TEXT, "
				+ "\"width\" INTEGER, \"height\" INTEGER, \"url\" TEXT, \"times\" INTEGER, \"interval\" INTEGER, "
				+ "\"begin\" INTEGER, \"end\" INTEGER, \"count\" INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS \"LoginInfoEX\"");
		db.execSQL("DROP TABLE IF EXISTS \"Advertise\"");
		onCreate(db);
	}

	// 拼接 "col" = ? AND ...，条件值放入 args
	private static String buildWhere(HashMap<String, String> where, ArrayList<String> args) {
		// A null or empty map gives a null selection, which SQLite treats as no filter: query
		// returns every row, and update and delete affect every row.
		if (where == null || where.isEmpty())
			return null;
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : where.entrySet()) {
			if (sb.length() > 0)
				sb.append(" AND ");
			// Keys are quoted as identifiers, and values go into args in placeholder order. For
			// example, {UserName: a, pwd: b} gives "UserName" = ? AND "pwd" = ? with args [a, b],
			// and the order follows the HashMap's iteration.
			sb.append('"').append(e.getKey()).append("\" = ?");
			args.add(e.getValue());
		}
		return sb.toString();
	}

	/**
	 * 查询表，返回每行一个 map 的 JSON 数组
	 */
	public String query(String table, HashMap<String, String> where) {
		ArrayList<String> args = new ArrayList<String>();
		String selection = buildWhere(where, args);
		ArrayList<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		SQLiteDatabase db = getReadableDatabase();
		// Null columns selects every column, and args is an empty array when there is no filter.
		Cursor cursor = db.query(table, null, selection, args.toArray(new String[args.size()]), null, null, null);
		try {
			String[] columns = cursor.getColumnNames();
			while (cursor.moveToNext()) {
				// LinkedHashMap keeps each JSON object's keys in the table's column order.
				Map<String, Object> row = new LinkedHashMap<String, Object>();
				for (int i = 0; i < columns.length; i++) {
					// Each cell is typed by the value stored in that row. NULL becomes JSON null,
					// INTEGER becomes a number via getLong, and every other type goes through
					// getString.
					switch (cursor.getType(i)) {
					case Cursor.FIELD_TYPE_NULL:
						row.put(columns[i], null);
						break;
					case Cursor.FIELD_TYPE_INTEGER:
						row.put(columns[i], cursor.getLong(i));
						break;
					default:
						row.put(columns[i], cursor.getString(i));
						break;
					}
				}
				rows.add(row);
			}
		} finally {
			cursor.close();
			// Closing the database here means the next call reopens it through getReadableDatabase
			// or getWritableDatabase.
			db.close();
		}
		// serializeNulls keeps null cells as keys with null values instead of dropping them. No
		// matching rows gives [].
		return new GsonBuilder().serializeNulls().create().toJson(rows);
	}

	/**
	 * The arguments come user first, then server. Rows are added without checking for an existing
	 * one, so the same login can be stored more than once.
	 */
	public void insertLoginInfo(String user, String server, String pwd) {
		ContentValues values = new ContentValues();
		values.put("UserServer", server);
		values.put("UserName", user);
		values.put("pwd", pwd);
		SQLiteDatabase db = getWritableDatabase();
		try {
			db.insert("LoginInfoEX", null, values);
		} finally {
			db.close();
		}
	}

	public void update(String table, HashMap<String, String> where, HashMap<String, String> values) {
		ArrayList<String> args = new ArrayList<String>();
		String selection = buildWhere(where, args);
		ContentValues cv = new ContentValues();
		// Every map value is stored as a string, whatever the column's declared type.
		for (Map.Entry<String, String> e : values.entrySet()) {
			cv.put(e.getKey(), e.getValue());
		}
		SQLiteDatabase db = getWritableDatabase();
		try {
			db.update(table, cv, selection, args.toArray(new String[args.size()]));
		} finally {
			db.close();
		}
	}

	public void delete(String table, HashMap<String, String> where) {
		ArrayList<String> args = new ArrayList<String>();
		String selection = buildWhere(where, args);
		SQLiteDatabase db = getWritableDatabase();
		try {
			db.delete(table, selection, args.toArray(new String[args.size()]));
		} finally {
			db.close();
		}
	}

	/**
	 * 插入广告，id 相同则替换
	 */
	public void insertAD(Advertise ad) {
		SQLiteDatabase db = getWritableDatabase();
		try {
			// The ten values are bound in the order of the ten listed columns, so adding a column
			// means changing this list, the values and onCreate together.
			db.execSQL("INSERT OR REPLACE INTO \"Advertise\" (\"id\", \"image\", \"width\", \"height\", \"url\", "
					+ "\"times\", \"interval\", \"begin\", \"end\", \"count\") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
					new Object[] { ad.getId(), ad.getImage(), ad.getWidth(), ad.getHeight(), ad.getUrl(),
							ad.getTimes(), ad.getInterval(), ad.getBegin(), ad.getEnd(), ad.getCount() });
		} finally {
			db.close();
		}
	}
}
