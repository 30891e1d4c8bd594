// Stand-in for the host's statistics core: records every event reported.
package com.yymobile.core;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class StatisticCore {

    /** One reported event. */
    public static class Event {
        public final String eventId;
        public final String label;
        public final Map<String, String> properties;

        Event(String eventId, String label, Map<String, String> properties) {
            this.eventId = eventId;
            this.label = label;
            this.properties = properties == null ? Collections.<String, String>emptyMap() : new HashMap<>(properties);
        }

        @Override
        public String toString() {
            return eventId + "/" + label + properties;
        }
    }

    public final List<Event> events = new CopyOnWriteArrayList<>();

    public void reportEvent(String eventId, String label) {
        events.add(new Event(eventId, label, null));
    }

    public void sendEvent(String eventId, String label) {
        events.add(new Event(eventId, label, null));
    }

    public void sendEvent(String eventId, String label, Map<String, String> properties) {
        events.add(new Event(eventId, label, properties));
    }

    public void reportEventWithProperties(String eventId, String label, Map<String, String> properties) {
        events.add(new Event(eventId, label, properties));
    }
}
