/*
 * Carries a task type and its Bundle of arguments, and can travel through a Parcel. writeToParcel
 * stores the enum ordinal, with -1 for null, followed by the bundle. The private Parcel
 * constructor reads them back in the same order, and CREATOR calls it during unparceling.
 */
package com.cyririo.android.server;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class UserTrackingTask implements BackgroundTask,Parcelable {
	
	/**
	 * The ordinal is what gets parcelled, so reordering or inserting constants changes how an
	 * already-written int is read back.
	 */
	public enum TaskType {
		PutEvent,
        SendData
	}
	
	private TaskType taskType;
	private Bundle args;

    public UserTrackingTask(TaskType taskType, Bundle args) {
		this.taskType = taskType;
        this.args = args;
	}



	public TaskType getTaskType() {
		return taskType;
	}
	
	@Override
	public Bundle getArgs() {
		return args;
	}

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // -1 marks a null type, because no ordinal is negative.
        dest.writeInt(taskType == null ? -1 : taskType.ordinal());
        dest.writeBundle(args);
    }

    private UserTrackingTask(Parcel in) {
        final int tmpType = in.readInt();
        // An int that is out of range for values() throws ArrayIndexOutOfBoundsException here.
        this.taskType = tmpType == -1 ? null : TaskType.values()[tmpType];
        // Reads in the same order as writeToParcel, and supplies this class's loader so the
        // bundle's contents can be resolved.
        this.args = in.readBundle(UserTrackingTask.class.getClassLoader());
    }

    /**
     * Android requires a public static CREATOR field to rebuild Parcelable instances.
     */
    public static final Creator<UserTrackingTask> CREATOR = new Creator<UserTrackingTask>() {
        public UserTrackingTask createFromParcel(Parcel source) {
            return new UserTrackingTask(source);
        }

        public UserTrackingTask[] newArray(int size) {
            return new UserTrackingTask[size];
        }
    };

}
