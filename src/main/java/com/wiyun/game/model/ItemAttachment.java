/*
 * Pairs an alias with a path, both filled through setters; toString renders them as alias, colon,
 * space, path, and prints null for a field never set.
 */
package com.wiyun.game.model;

public class ItemAttachment {
	private String alias;
	private String path;
	
	public String getAlias() {
		return alias;
	}

	public String getPath() {
		return path;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}
	
	public void setPath(String path) {
		this.path = path;
	}
	
	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder();
		buf. append(this. alias) .append(": " ).append(this. path);
		return buf. toString();
	}

}
