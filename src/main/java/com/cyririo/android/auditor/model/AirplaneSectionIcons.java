/*
 * Maps short section codes to drawable resource ids through one shared instance. getInstance
 * builds the map on its first call, and getIconResource looks a code up, returning the business
 * class icon for any code the map lacks.
 */
package com.cyririo.android.auditor.model;

import com.cyririo.android.R;

import java.util.HashMap;

public class AirplaneSectionIcons {
	
	private static AirplaneSectionIcons INSTANCE;
	private HashMap<String, Integer> icons = new HashMap();


	
	public AirplaneSectionIcons() {
		
		icons.put("BC", R.drawable.section_icon_business_class_black);
		icons.put("EC", R.drawable.section_icon_economy_class_black);
		icons.put("FC", R.drawable.section_icon_first_class_black);
		icons.put("FD", R.drawable.task_icon_flight_deck);
		icons.put("F", R.drawable.task_icon_floors);
		icons.put("DC", R.drawable.task_icon_doors_compartments);
		icons.put("G", R.drawable.task_icon_galleys);
		icons.put("L", R.drawable.task_icon_lav_clean);
		icons.put("overhead", R.drawable.task_icon_overhead_clean);
		
	}
	
	public static AirplaneSectionIcons getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new AirplaneSectionIcons();
		}
		return INSTANCE;
	}
	
	public int getIconResource(String sectionShortName) {
		if (icons.containsKey(sectionShortName)) {
			return icons.get(sectionShortName);			
		} else {
			// Also reached for a null code, since no null key is ever put into the map.
			return R.drawable.section_icon_business_class_black;
		}
	}
	
	

}
