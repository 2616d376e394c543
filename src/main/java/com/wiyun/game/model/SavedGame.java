/*
 * Read-only holder for a saved game's id, time, description, name, and image and blob URLs; the
 * protected fields have no setters, so only subclasses or same-package code can fill them.
 */
package com.wiyun.game.model;

public class SavedGame {
	protected String id;
	protected long time;
	protected String desc;
	protected String name;
	protected String imageUrl;
	protected String blobUrl;
	
	public String getBlobUrl() {
		return blobUrl;
	}
	public String getDesc() {
		return desc;
	}
	public String getId() {
		return id;
	}
	public String getImageUrl() {
		return imageUrl;
	}
	public String getName() {
		return name;
	}

	public long getTime() {
		return time;
	}
}
