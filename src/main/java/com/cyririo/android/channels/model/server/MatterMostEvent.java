/*
 * Holds one MatterMost event as an event name plus its data payload. Both are plain fields with
 * getters and setters, and toString prints both.
 */
package com.cyririo.android.channels.model.server;

public class MatterMostEvent {
    private String event;
    private MatterMostEventData data;

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public MatterMostEventData getData() {
        return data;
    }

    public void setData(MatterMostEventData data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "MatterMostEvent{" +
                "event='" + event + '\'' +
                ", data=" + data +
                '}';
    }
}
