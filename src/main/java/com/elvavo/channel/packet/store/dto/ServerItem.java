package com.elvavo.channel.packet.store.dto;

import com.elvavo.Log;
import com.elvavo.json.ElvavoJson;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import proguard.annotation.KeepPublicClassMembers;

/**
 * A store item. Its price is the server's until replaced by the billing store's local price.
 */
@KeepPublicClassMembers
public class ServerItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private String identifier;
	private int display;
	private Map<String,String> name;
	private String icon;
	private String preview;
	private String price;
	private boolean freeItem;
	private Set<String> categories;
	private Map<String,String> attributes;
	private Product product;

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public int getDisplay() {
		return display;
	}

	public void setDisplay(int display) {
		this.display = display;
	}

	public Map<String,String> getName() {
		return name;
	}

	public void setName(Map<String,String> name) {
		this.name = name;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getPreview() {
		return preview;
	}

	public void setPreview(String preview) {
		this.preview = preview;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public boolean isFreeItem() {
		return freeItem;
	}

	public void setFreeItem(boolean freeItem) {
		this.freeItem = freeItem;
	}

	public Set<String> getCategories() {
		return categories;
	}

	public void setCategories(Set<String> categories) {
		this.categories = categories;
	}

	public Map<String,String> getAttributes() {
		return attributes;
	}

	public void setAttributes(Map<String,String> attributes) {
		this.attributes = attributes;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	/**
	 * @return this item as JSON, for loadData to read back (e.g. from a stored purchase task).
	 */
	public String toData() {
		try {
			return ElvavoJson.objectMapperWithNonNull().writeValueAsString(this);
		} catch (Exception e) {
			Log.e("Cannot write ServerItem " + identifier, e);
			return null;
		}
	}

	/**
	 * Replaces this item's fields with those of JSON written by toData.
	 *
	 * @return false, leaving the item unchanged, when the data cannot be read.
	 */
	public boolean loadData(String data) {
		if (data == null) {
			return false;
		}
		try {
			ObjectMapper mapper = ElvavoJson.objectMapperWithNonNull();
			ServerItem item = mapper.readValue(data, ServerItem.class);
			identifier = item.identifier;
			display = item.display;
			name = item.name;
			icon = item.icon;
			preview = item.preview;
			price = item.price;
			freeItem = item.freeItem;
			categories = item.categories;
			attributes = item.attributes;
			product = item.product;
			return true;
		} catch (Exception e) {
			Log.e("Cannot read ServerItem data", e);
			return false;
		}
	}

	/**
	 * What an item is; stored by its name.
	 */
	public enum Product {
		stickers,
		animations,
		themes,
		credits
	}

	@Override
	public String toString() {
		return "ServerItem{" + "identifier=" + identifier + ", display=" + display + ", name=" + name + ", icon=" + icon + ", preview=" + preview + ", price=" + price + ", freeItem=" + freeItem + ", categories=" + categories + ", attributes=" + attributes + ", product=" + product + '}';
	}
}
