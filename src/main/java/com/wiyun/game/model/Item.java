package com.wiyun.game.model;

/**
 * A store item as the bag and the purchase screens read it; StoreItem fills the fields from the
 * server's JSON or a Parcel.
 */
public class Item {
	/**
	 * Protected and without setters, so only a subclass such as StoreItem fills these fields.
	 */
	protected String id;
	protected String name;
	protected String alias;
	protected String iconUrl;
	protected String description;
	protected String dlcId;
	protected int count;
	protected int coins;
	protected int honor;
	/**
	 * Only the value 0 has a meaning in this class; see isConsumable.
	 */
	protected int type;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getAlias() {
		return alias;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * The downloadable content bound to the item ("dlc_id"); empty when it has none.
	 */
	public String getAttachmentId() {
		return dlcId;
	}

	public int getCount() {
		return count;
	}

	/**
	 * Price in coins; 0 when the item is sold for honor.
	 */
	public int getCoins() {
		return coins;
	}

	/**
	 * Price in honor points; 0 when the item is sold for coins.
	 */
	public int getHonor() {
		return honor;
	}

	/**
	 * Type 0 (also the value when the server sends no "type") is a consumable item that can be
	 * bought and used several times; any other type is owned once.
	 */
	public boolean isConsumable() {
		return type == 0;
	}
}
