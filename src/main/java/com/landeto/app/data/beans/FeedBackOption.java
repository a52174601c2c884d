package com.landeto.app.data.beans;

/**
 * One call-quality feedback option: the id sent to the server and whether the user ticked it.
 */
public class FeedBackOption {

	private int id;
	private String title;
	private String description;
	private boolean selected;

	public FeedBackOption(int id, String title, String description, boolean selected) {
		this.id = id;
		this.title = title;
		this.description = description;
		this.selected = selected;
	}

	public int getId() {
		return id;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
