/*
 * Tracks one sync session: the creation time as text, the first and latest event info, and whether
 * the user acknowledged it. The constructor uses the first event as both the first and the last
 * event; setLastEventInfo then advances the latest one. The session starts unacknowledged until
 * setAcknowledged is called. createdAt is read only by toString.
 */
package com.nordador.mybetaapp.sync_progress;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

class SyncProgressSession {

    private final String createdAt;
    private BetaEventInfo firstEventInfo;
    private BetaEventInfo lastEventInfo;
    private boolean acknowledged;

    public SyncProgressSession(BetaEventInfo firstEventInfo) {
        // Formats the date, a literal @, the time with milliseconds and a numeric zone offset;
        // Locale.US keeps the digits and symbols independent of the device locale.
        this.createdAt = new SimpleDateFormat("yyyy-MM-dd'@'HH:mm:ss.SSSZ", Locale.US).format(new Date());
        this.firstEventInfo = firstEventInfo;
        this.lastEventInfo = firstEventInfo;
        this.acknowledged = false;
    }

    public void setLastEventInfo(BetaEventInfo eventInfo) {
        this.lastEventInfo = eventInfo;
    }

    public BetaEventInfo getLastEventInfo() {
        return lastEventInfo;
    }

    public BetaEventInfo getFirstEventInfo() {
        return firstEventInfo;
    }

    public void setAcknowledged(boolean acknowledged) {
        this.acknowledged = acknowledged;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    @Override
    public String toString() {
        return "SyncProgressSession [createdAt=" + createdAt + ", firstEvent=" + firstEventInfo + ", lastEvent=" + lastEventInfo + ", acknowledged=" + acknowledged + "]";
    }
}
