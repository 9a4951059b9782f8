/*
 * Stores one raw record read from the OBD device in the RECORDS table through ActiveAndroid,
 * keeping its bytes, timestamp, index and type together with a sent flag. The two-argument-free
 * constructor serves ActiveAndroid when it loads rows, while the four-argument one builds a fresh,
 * unsent record.
 */
package com.tordefen.mobile.cobraobdlibrary.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.io.Serializable;

/**
 * A Record corresponds 1 to 1 with a record obtained from the OBD Device.
 */
@Table(name="RECORDS")
public class Record extends Model implements Serializable {
	
	/**
	 * Starts false for every new record, and only setSent changes it; it is indexed, so queries
	 * for unsent records can filter on it.
	 */
	@Column(index = true, name = "sent")	boolean sent = false;
	@Column(name = "dateSent")			long dateSent = 0;
	@Column(index = true, name = "timestamp") long timestamp; 
	@Column(index = true, name = "recordIndex")	int recordIndex;
	@Column(name = "recordType")	int recordType;
	@Column(name = "record_data")	byte[] record;
	
	public Record() {
		super();
	}
	
	public Record(long timestamp, int index, int recordType, byte[] record) {
		super();
		this.timestamp = timestamp;
		this.recordIndex = index;
		this.recordType = recordType;
		this.record = record;
	}
	
	public byte[] getRecord() {
		return record;
	}
	
	public void setSent(boolean sent) {
		this.sent = sent;
	}
	
	public int getRecordIndex() {
		return recordIndex;
	}
	
	public int getRecordType() {
		return recordType;
	}
}
