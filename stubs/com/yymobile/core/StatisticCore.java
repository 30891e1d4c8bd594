// Stand-in for the host's statistics core: logs every event reported.
package com.yymobile.core;

import com.yy.mobile.util.log.Logger;

import java.util.Map;

public class StatisticCore {

    public void reportEvent(String eventId, String label) {
        reportEventWithProperties(eventId, label, null);
    }

    public void sendEvent(String eventId, String label) {
        reportEventWithProperties(eventId, label, null);
    }

    public void sendEvent(String eventId, String label, Map<String, String> properties) {
        reportEventWithProperties(eventId, label, properties);
    }

    public void reportEventWithProperties(String eventId, String label, Map<String, String> properties) {
        Logger.info("StatisticCore", eventId + "/" + label + (properties == null ? "" : " " + properties));
    }
}
