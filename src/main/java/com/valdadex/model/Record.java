/*
 * Holds a record's timestamp, size, version and label, read and written only through getters and
 * setters that perform no checks.
 */
package com.valdadex.model;

public class Record {
	/**
	 * Numeric fields start at 0 and label starts as null until their setters run.
	 */
	private long timestamp;
	private int size;
	private int version;
	private String label;
	
	public long getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	public int getSize() {
		return size;
	}
	public void setSize(int size) {
		this.size = size;
	}
	public int getVersion() {
		return version;
	}
	public void setVersion(int version) {
		this.version = version;
	}
	public String getLabel() {
		return label;
	}
	public void setLabel(String label) {
		this.label = label;
	}
}
