/*
 * Keeps queued text messages in a SQLite table named messages, with an autoincrement id, the text
 * and a creation date in ms. The constructor opens one writable database handle that every later
 * call reuses. push inserts a row and then posts an event of type 256 to EventDispatcher, which is
 * how a FifoManager learns that new work is waiting. Rows are read back sorted by date. The oldest
 * ones can be listed or deleted by id. A database version change drops the table, so queued
 * messages are lost.
 */
package com.tordefen.mobile.cobraobdlibrary.fifo;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.tordefen.mobile.cobraobdlibrary.event.Event;
import com.tordefen.mobile.cobraobdlibrary.event.EventDispatcher;
import com.tordefen.mobile.shared.logger.Logger;

import java.util.Vector;

/**
 * MessagesFifo used to queue incoming messages into the DB
 *
 */
public class Fifo extends SQLiteOpenHelper{

	/**
	 * Passed to getAllMessages; any value other than "DESC", compared case-insensitively, sorts
	 * ascending.
	 */
	public static String SORT_BY_CREATIONDATE_ASC	= "ASC";
	public static String SORT_BY_CREATIONDATE_DESC	= "DESC";
	
	private SQLiteDatabase db;
	private String dataBaseName;
	private int dataBaseVersion;

	/**
	 * Constructor
	 * 
	 * @param context the current application context
	 * @param dataBaseName name of the DB
	 * @param dataBaseVersion	db version
	 */
	public Fifo(Context context, String dataBaseName, int dataBaseVersion) {
		super(context, dataBaseName, null, dataBaseVersion);

		this.dataBaseName		= dataBaseName;
		this.dataBaseVersion	= dataBaseVersion;
		// Must be set before the log line below, because getSize queries through this handle.
		this.db					= this.getWritableDatabase();
		Logger.debug("Fifo", "MessagesFifo instancied, DBName="+this.dataBaseName+" DBVersion="+this.dataBaseVersion+" Number of Messages="+this.getSize());
	}

	/*****************************
	 *  Override
	 *****************************/	
	@Override
	public void onCreate(SQLiteDatabase db) {
		String CREATE_CONTACTS_TABLE;
		Logger.debug("Fifo", "onCreate() called");
		CREATE_CONTACTS_TABLE = "CREATE TABLE messages" + "(" + "id INTEGER PRIMARY KEY AUTOINCREMENT," + "msg TEXT,"+ "date INTEGER"+ ")";

		db.execSQL(CREATE_CONTACTS_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Logger.debug("Fifo", "onUpgrade() called, oldVersion="+oldVersion+" newversion="+newVersion);
		// Discards every stored message before the table is rebuilt empty.
		db.execSQL("DROP TABLE IF EXISTS messages");
		onCreate(db);
	}	

	/*****************************
	 *  Public API
	 *****************************/	

	/**
	 * Put a new message in the fifo and notify the dispatcher
	 * 
	 * @param m	the new message
	 */
	public void push(Message m) {
		ContentValues values = new ContentValues();
		values.put("msg", m.getMessage());
		values.put("date", m.getCreationTime());

		db.insert("messages", null, values);	

		// Type 256 matches the mask FifoManager subscribes with, so an idle manager goes back to
		// phase 1 and drains the table.
		EventDispatcher.getInstance().notifyEvents(new Event(256));
	}

	/**
	 * Gets the number of message stored into the DB
	 * 
	 * @return get the number of messages
	 */
	public int getSize() {
		String countQuery = "SELECT  * FROM messages";
		Cursor cursor = db.rawQuery(countQuery, null);
		// Counts rows by running a full SELECT and reading the cursor's row count.
		int size = cursor.getCount();
		cursor.close();
		return size;
	}

	public Vector<Message>getAllMessages(String SortBy) {
		Vector<Message> messagesList = new Vector<Message>();

		// only a sort direction may reach the query text
		String order = "DESC".equalsIgnoreCase(SortBy) ? "DESC" : "ASC";
		String selectQuery = "SELECT  * FROM messages ORDER BY date "+order;

		Cursor cursor = db.rawQuery(selectQuery, null);

		if (cursor.moveToFirst()) {
			do {
				Message message = new Message();
				// Columns are read by position, which matches the CREATE order because the query
				// uses SELECT *: 0 is id, 1 is msg, 2 is date.
				message.setID(Integer.parseInt(cursor.getString(0)));
				message.setMessage(cursor.getString(1));
				message.setCreationTime(Long.parseLong(cursor.getString(2)));
				messagesList.add(message);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return messagesList;
	}


	public Vector<Message>getOldestMessages(int x) {
		Vector<Message> messagesList = this.getAllMessages(SORT_BY_CREATIONDATE_ASC);
		// Removing index x again and again keeps only the first x rows. For example, with 5 rows
		// and x=2, index 2 is removed three times, leaving the two oldest. With x=0 the list ends
		// up empty.
		while (messagesList.size()>x)
			messagesList.removeElementAt(x);
		return messagesList;
	}

	public void deleteOldestMessages(int x) {
		Vector<Message> messagesList = this.getOldestMessages(x);
		for (int i=0;i<messagesList.size();i++){
			Message m = messagesList.elementAt(i);
			// Each message is deleted by its primary key with a separate statement.
			db.delete("messages", "id = ?",
					new String[] { String.valueOf(m.getID()) });

		}

	}

}
