/*
 * Immutable progress snapshot for the card: a serial number and progress/max counts; toString
 * prints the pair as, for example, 3/10.
 */
package com.nordador.mybetaapp.sync_progress;

public class SyncProgressInfo {

    public final String serialNumber;
    public final int progress;
    public final int max;

    public SyncProgressInfo(String serialNumber, int progress, int max) {
        this.serialNumber = serialNumber;
        this.progress = progress;
        this.max = max;
    }

    @Override
    public String toString() {
        return "SyncProgressInfo [serialNumber=" + serialNumber + ", " + progress + "/" + max + "]";
    }
}
