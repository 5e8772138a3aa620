/*
 * Maps one news entry to a row of the entries table, where the service's fields are written once
 * at construction and only the read flag can change later.
 */
package com.selvara.newskit.internal.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A news entry of the news service, stored with ORMLite; the read mark is the device's own.
 */
@DatabaseTable(tableName = "entries")
public class NewsEntry{
	/**
	 * Shared with NewsFeedArrayController, which orders its query on this column.
	 */
	public static final String PUBLISHED_DATE_FIELD = "publishedDate";

	/**
	 * The identifier is the primary key, so createOrUpdate and queryForId match rows on it.
	 */
	@DatabaseField(id = true)
	private String identifier;
	@DatabaseField
	private String entryTitle;
	/**
	 * Epoch milliseconds, or null when the service gives none.
	 */
	@DatabaseField(columnName = PUBLISHED_DATE_FIELD)
	private Long publishedDate;
	@DatabaseField
	private String iconURL;
	@DatabaseField
	private String content;
	@DatabaseField
	private String contentType;
	/**
	 * Not sent by the service: a new entry starts unread, and NewsClient copies the stored flag
	 * onto each fetched entry.
	 */
	@DatabaseField
	private boolean read;

	/**
	 * ORMLite calls this no-argument constructor to build objects when reading rows.
	 */
	NewsEntry(){
	}

	public NewsEntry(String identifier, String entryTitle, Long publishedDate, String iconURL, String content, String contentType){
		this.identifier = identifier;
		this.entryTitle = entryTitle;
		this.publishedDate = publishedDate;
		this.iconURL = iconURL;
		this.content = content;
		this.contentType = contentType;
	}

	public String getIdentifier(){
		return identifier;
	}

	public String getEntryTitle(){
		return entryTitle;
	}

	public Long getPublishedDate(){
		return publishedDate;
	}

	public String getIconURL(){
		return iconURL;
	}

	public String getContent(){
		return content;
	}

	public String getContentType(){
		return contentType;
	}

	public boolean isRead(){
		return read;
	}

	public void setRead(boolean read){
		this.read = read;
	}
}
