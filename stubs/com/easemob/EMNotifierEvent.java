/*
 * Stands in for Easemob chat SDK 2.x's com.easemob.EMNotifierEvent, written from the app's calls:
 * MainActivity and MessageActivity read getEvent() (switching on the four Event values below) and getData()
 * (the EMMessage of an EventNewMessage). EMChatManager makes these events and hands them to the listeners
 * registered for their kind.
 */
package com.easemob;

public class EMNotifierEvent {

    public enum Event {
        EventNewMessage, EventDeliveryAck, EventReadAck, EventOfflineMessage
    }

    private final Event event;
    private final Object data;

    public EMNotifierEvent(Event event, Object data) {
        this.event = event;
        this.data = data;
    }

    public Event getEvent() {
        return event;
    }

    public Object getData() {
        return data;
    }
}
