/*
 * Maps task-type reference codes such as "T#5" to drawable resource ids, with one table for the
 * default icons and a second for blue variants. Lookups by numeric task-type id first scan the
 * task types held by ConfigurationService to find that type's reference code, then read the
 * matching table. If no type or icon matches, they fall back to the "T#1" icon. A single shared
 * instance is created on first use and builds both tables once in its constructor.
 */
package com.cyririo.android.missions.model;

import com.cyririo.android.R;
import com.cyririo.android.resources.model.TaskType;
import com.cyririo.android.server.ConfigurationService;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Resolves the icon drawable resources for task types, by id or by reference code.
 */
public class MissionTaskIcon {

	/**
	 * Default icons keyed by reference code; "T#10" and "T#11" both map to the same lav-clean
	 * drawable.
	 */
	private final HashMap<String, Integer> taskTypeIcons;
    /**
     * Holds the same 26 keys as the default table; codes without a blue drawable, such as "T#1" or
     * "T#24", reuse the default one.
     */
    private final HashMap<String, Integer> taskTypeIconsBlue;
	private static MissionTaskIcon INSTANCE = null;

	private MissionTaskIcon() {
		// The capacity of 17 is only a sizing hint; the map grows to hold all 26 entries put
		// below.
		taskTypeIcons = new HashMap<String, Integer>(17);
		taskTypeIcons.put("T#1", R.drawable.task_icon_strip);
		taskTypeIcons.put("T#2", R.drawable.task_icon_seat_clean);
		taskTypeIcons.put("T#3", R.drawable.task_icon_search_clean);
		taskTypeIcons.put("T#4", R.drawable.task_icon_prep);
		taskTypeIcons.put("T#5", R.drawable.task_icon_provision);
		taskTypeIcons.put("T#6", R.drawable.task_icon_overhead_search);
		taskTypeIcons.put("T#7", R.drawable.task_icon_overhead_clean);
		taskTypeIcons.put("T#8", R.drawable.task_icon_hard_surfaces);
		taskTypeIcons.put("T#9", R.drawable.task_icon_doors_compartments);
		taskTypeIcons.put("T#10", R.drawable.task_icon_lav_clean);
		taskTypeIcons.put("T#11", R.drawable.task_icon_lav_clean);
		taskTypeIcons.put("T#12", R.drawable.task_icon_galleys);
		taskTypeIcons.put("T#13", R.drawable.task_icon_floors);
        taskTypeIcons.put("T#14", R.drawable.task_icon_flight_deck);
        taskTypeIcons.put("T#15", R.drawable.crew_rest_icon);
        taskTypeIcons.put("T#16", R.drawable.task_icon_lead);
        taskTypeIcons.put("T#17", R.drawable.task_icon_search_clean_surfaces);
        taskTypeIcons.put("T#18", R.drawable.task_icon_clean_surfaces);
        taskTypeIcons.put("T#19", R.drawable.task_icon_lav_galleys);
        taskTypeIcons.put("T#20", R.drawable.task_icon_hubcap);
        taskTypeIcons.put("T#21", R.drawable.task_icon_search);
        taskTypeIcons.put("T#22", R.drawable.task_icon_security_seal);
        taskTypeIcons.put("T#23", R.drawable.task_icon_assist);
        taskTypeIcons.put("T#24", R.drawable.task_icon_pick_up);
        taskTypeIcons.put("T#25", R.drawable.task_icon_drop_off);
        taskTypeIcons.put("T#O", R.drawable.task_icon_clean);

        // Entries differ from the default table only where a "_blue" drawable exists, for example
        // "T#12", "T#20" and "T#O".
        taskTypeIconsBlue = new HashMap<String, Integer>(17);
        taskTypeIconsBlue.put("T#1", R.drawable.task_icon_strip);
        taskTypeIconsBlue.put("T#2", R.drawable.task_icon_seat_clean);
        taskTypeIconsBlue.put("T#3", R.drawable.task_icon_search_clean);
        taskTypeIconsBlue.put("T#4", R.drawable.task_icon_prep);
        taskTypeIconsBlue.put("T#5", R.drawable.task_icon_provision);
        taskTypeIconsBlue.put("T#6", R.drawable.task_icon_overhead_search);
        taskTypeIconsBlue.put("T#7", R.drawable.task_icon_overhead_clean);
        taskTypeIconsBlue.put("T#8", R.drawable.task_icon_hard_surfaces);
        taskTypeIconsBlue.put("T#9", R.drawable.task_icon_doors_compartments);
        taskTypeIconsBlue.put("T#10", R.drawable.task_icon_lav_clean);
        taskTypeIconsBlue.put("T#11", R.drawable.task_icon_lav_clean_blue);
        taskTypeIconsBlue.put("T#12", R.drawable.task_icon_galleys_blue);
        taskTypeIconsBlue.put("T#13", R.drawable.task_icon_floors_blue);
        taskTypeIconsBlue.put("T#14", R.drawable.task_icon_flight_deck);
        taskTypeIconsBlue.put("T#15", R.drawable.crew_rest_icon);
        taskTypeIconsBlue.put("T#16", R.drawable.task_icon_lead);
        taskTypeIconsBlue.put("T#17", R.drawable.task_icon_search_clean_surfaces);
        taskTypeIconsBlue.put("T#18", R.drawable.task_icon_clean_surfaces);
        taskTypeIconsBlue.put("T#19", R.drawable.task_icon_lav_galleys_blue);
        taskTypeIconsBlue.put("T#20", R.drawable.task_icon_hubcap_blue);
        taskTypeIconsBlue.put("T#21", R.drawable.task_icon_search_blue);
        taskTypeIconsBlue.put("T#22", R.drawable.task_icon_security_seal_blue);
        taskTypeIconsBlue.put("T#23", R.drawable.task_icon_assist_blue);
        taskTypeIconsBlue.put("T#24", R.drawable.task_icon_pick_up);
        taskTypeIconsBlue.put("T#25", R.drawable.task_icon_drop_off);
        taskTypeIconsBlue.put("T#O", R.drawable.task_icon_clean_blue);
    }

	/**
	 * Creates the instance on the first call and hands back that same instance on later calls.
	 */
	public static MissionTaskIcon getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new MissionTaskIcon();
		}
		return INSTANCE;
	}

	/**
	 * Scans the configured task types in order. A type with a matching id whose code has no icon
	 * does not end the scan, so a later type with the same id can still supply one. A null list,
	 * an unknown id or an unmapped code all end in the "T#1" icon; for example, id 42 with no
	 * matching type returns the strip drawable.
	 */
	public int getTaskIconResource(int taskTypeId) {
		ArrayList<TaskType> taskTypes = ConfigurationService.getInstance().getTaskTypes();
		if (taskTypes != null) {
			for (TaskType taskType : taskTypes) {
				if (taskType.getId() == taskTypeId) {
					Integer icon = taskTypeIcons.get(taskType.getRefCode());
					if (icon != null) {
						return icon;
					}
				}
			}
		}
		return taskTypeIcons.get("T#1");
	}
	
	/**
	 * Same lookup and fallback as the id-based default lookup, but it reads the blue table.
	 */
	public int getTaskIconResourceBlue(int taskTypeId) {
        ArrayList<TaskType> taskTypes = ConfigurationService.getInstance().getTaskTypes();
        if (taskTypes != null) {
            for (TaskType taskType : taskTypes) {
                if (taskType.getId() == taskTypeId) {
                    Integer icon = taskTypeIconsBlue.get(taskType.getRefCode());
                    if (icon != null) {
                        return icon;
                    }
                }
            }
        }
        return taskTypeIconsBlue.get("T#1");
    }

    /**
     * An unknown code gets null from the map, and unboxing that null to int throws
     * NullPointerException.
     */
    public int getTaskIconResource(String taskTypeRefCode) {
        return taskTypeIcons.get(taskTypeRefCode);
    }

    public int getTaskIconResourceBlue(String taskTypeRefCode) {
        return taskTypeIconsBlue.get(taskTypeRefCode);
    }

    /**
     * Returns the code of the first type whose id matches, or "T#1" when the list is null or has
     * no match; the returned code is not checked against either icon table.
     */
    public String getTaskRefCode(int taskTypeId) {
        ArrayList<TaskType> taskTypes = ConfigurationService.getInstance().getTaskTypes();
        if (taskTypes != null) {
            for (TaskType taskType : taskTypes) {
                if (taskType.getId() == taskTypeId) {
                    return taskType.getRefCode();
                }
            }
        }
        return "T#1";
    }
}
