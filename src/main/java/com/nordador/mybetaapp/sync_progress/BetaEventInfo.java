/*
 * Immutable holder of an event index, a total event count and a device serial number, with a
 * toString that prints all three for diagnostic text.
 */
package com.nordador.mybetaapp.sync_progress;

class BetaEventInfo {

    public final int eventIndex;
    public final int totalEventsCount;
    public final String deviceSerialNumber;

    public BetaEventInfo(int eventIndex, int totalEventsCount, String deviceSerialNumber) {

        this.eventIndex = eventIndex;
        this.totalEventsCount = totalEventsCount;
        this.deviceSerialNumber = deviceSerialNumber;
    }

    @Override
    public String toString() {
        return "BetaEventInfo [eventIndex=" + eventIndex + ", totalEventsCount=" + totalEventsCount + ", deviceSerialNumber=" + deviceSerialNumber + "]";
    }
}
