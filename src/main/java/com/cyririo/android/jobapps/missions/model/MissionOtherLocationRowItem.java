/*
 * Pairs a display title with a WorkObjectItemType so it can serve as a TitledItem row. The static
 * getItemById finds a row in an array by matching both the type id and the title.
 */
package com.cyririo.android.jobapps.missions.model;

import com.cyririo.android.jobapps.view.TitledItem;
import com.cyririo.android.missions.model.WorkObjectItemType;

public class MissionOtherLocationRowItem implements TitledItem {

	/**
	 * Returns the first element whose type id equals itemId and whose title equals itemTitle,
	 * using case-sensitive equals. It returns null when the array is null or nothing matches. Each
	 * element needs a non-null type and title, because both are dereferenced.
	 */
	public static MissionOtherLocationRowItem getItemById(MissionOtherLocationRowItem[] array, String itemTitle, int itemId) {
		if (array == null) return null;
		for (MissionOtherLocationRowItem item : array) {
			if (item.getWorkObjectItemType().getId() == itemId &&
					item.getTitle().equals(itemTitle))
				return item;
		}
		return null;
	}


	private WorkObjectItemType workObjectItemType;
	private String title;

	/**
	 * @param title
	 * @param workObjectItemType
	 */
	public MissionOtherLocationRowItem(String title, WorkObjectItemType workObjectItemType) {
		super();
		this.title = title;
		setWorkObjectItemType(workObjectItemType);
	}

	/* (non-Javadoc)
	 * @see com.cyririo.android.jobapps.view.TitledItem#getTitle()
	 */
	@Override
	public String getTitle() {
		return title;
	}

	/**
	 * @param title the title to set
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * @return the workObjectItemType
	 */
	public WorkObjectItemType getWorkObjectItemType() {
		return workObjectItemType;
	}

	/**
	 * @param workObjectItemType the workObjectItemType to set
	 */
	public void setWorkObjectItemType(WorkObjectItemType workObjectItemType) {
		this.workObjectItemType = workObjectItemType;
	}
}
