/*
 * Narrows a list of task-resource combinations by a chosen task type, mission type, airline and
 * airplane section. The narrowed list then decides which items in each category are kept: only
 * those whose id still appears in a remaining combination. A snapshot of the starting list lets
 * reset undo every applyFilter call. The filter methods read the current working list, so they
 * reflect every applyFilter call since the last reset.
 */
package com.cyririo.android.resources.model;

import java.util.ArrayList;

public class TaskCriteriaFilter {

    private ArrayList<TaskResourceCombination> filters;
    private ArrayList<TaskResourceCombination> filtersAll;

    /**
     * The caller's list becomes the working list itself, while filtersAll is a shallow copy.
     * applyFilter replaces the working list instead of editing it, so the caller's list keeps its
     * contents.
     */
    public TaskCriteriaFilter(ArrayList<TaskResourceCombination> filters) {
        this.filters = filters;
        filtersAll = (ArrayList<TaskResourceCombination>) filters.clone();
    }

    public void reset() {
        // A copy is handed out so that changes made through getFilters never reach the snapshot.
        filters = (ArrayList<TaskResourceCombination>) filtersAll.clone();
    }

    public void applyFilter(TaskType taskType, MissionType missionType, Airline airline, AirplaneSection airplaneSection) {
        // Each non-null criterion keeps only the combinations whose matching id equals the
        // criterion's id. Each step starts from the previous result, so the conditions combine
        // with AND, and a null criterion is skipped. Example: combinations with task type ids 1,
        // 2, 1 and airline ids 5, 5, 7, filtered by task type 1 and airline 5, leave only the
        // first. A second call narrows further unless reset runs first.
        ArrayList<TaskResourceCombination> tmp = new ArrayList<TaskResourceCombination>();
        if (taskType != null) {
            for (TaskResourceCombination combination : filters) {
                if (combination.getTaskTypeId() == taskType.getId()) {
                    tmp.add(combination);
                }
            }
            // tmp is copied and then cleared so the same buffer can collect the next criterion's
            // matches.
            filters = (ArrayList<TaskResourceCombination>) tmp.clone();
            tmp.clear();
        }

        if (missionType != null) {
            for (TaskResourceCombination combination : filters) {
                if (combination.getMissionTypeId() == missionType.getId()) {
                    tmp.add(combination);
                }
            }
            filters = (ArrayList<TaskResourceCombination>) tmp.clone();
            tmp.clear();
        }

        if (airline != null) {
            for (TaskResourceCombination combination : filters) {
                if (combination.getAirlineId() == airline.getId()) {
                    tmp.add(combination);
                }
            }
            filters = (ArrayList<TaskResourceCombination>) tmp.clone();
            tmp.clear();
        }
        if (airplaneSection != null) {
            for (TaskResourceCombination combination : filters) {
                if (combination.getAirplaneSectionId() == airplaneSection.getId()) {
                    tmp.add(combination);
                }
            }
            filters = (ArrayList<TaskResourceCombination>) tmp.clone();
            tmp.clear();
        }

    }

    public ArrayList<TaskResourceCombination> getFilters() {
        return filters;
    }

    public void setFilters(ArrayList<TaskResourceCombination> filters) {
        this.filters = filters;
    }

    public ArrayList<TaskType> filterTaskTypes(ArrayList<TaskType> taskTypes) {
        ArrayList<TaskType> filtered = new ArrayList<TaskType>();
        // Keeps each task type whose id appears in at least one remaining combination, in input
        // order. break stops at the first match so no item is added twice, and an empty working
        // list gives an empty result. The three methods below follow the same pattern.
        for (TaskType taskType : taskTypes) {
            for (TaskResourceCombination combination : filters) {
                if (combination.getTaskTypeId() == taskType.getId()) {
                    filtered.add(taskType);
                    break;
                }
            }
        }
        return filtered;
    }

    public ArrayList<Airline> filterAirlines(ArrayList<Airline> airlines) {
        ArrayList<Airline> filtered = new ArrayList<Airline>();
        for (Airline airline : airlines) {
            for (TaskResourceCombination combination : filters) {
                if (combination.getAirlineId() == airline.getId()) {
                    filtered.add(airline);
                    break;
                }
            }
        }
        return filtered;
    }

    public ArrayList<AirplaneSection> filterAirplaneSections(ArrayList<AirplaneSection> sections) {
        ArrayList<AirplaneSection> filtered = new ArrayList<AirplaneSection>();
        for (AirplaneSection section : sections) {
            for (TaskResourceCombination combination : filters) {
                if (combination.getAirplaneSectionId() == section.getId()) {
                    filtered.add(section);
                    break;
                }
            }
        }
        return filtered;
    }

    public ArrayList<MissionType> filterMissionTypes(ArrayList<MissionType> missionTypes) {
        ArrayList<MissionType> filtered = new ArrayList<MissionType>();
        for (MissionType missionType : missionTypes) {
            for (TaskResourceCombination combination : filters) {
                if (combination.getMissionTypeId() == missionType.getId()) {
                    filtered.add(missionType);
                    break;
                }
            }
        }
        return filtered;
    }
}
