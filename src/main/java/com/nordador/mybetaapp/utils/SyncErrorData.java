/*
 * Serializable value pairing a serial number with a SyncErrorType. Both fields are final, and the
 * constructor accepts null for either.
 */
package com.nordador.mybetaapp.utils;

import java.io.Serializable;

public class SyncErrorData implements Serializable {
    public final String serialNumber;
    public final SyncErrorType errorType;

    public SyncErrorData(String serialNumber, SyncErrorType errorType) {
        this.serialNumber = serialNumber;
        this.errorType = errorType;
    }

    @Override
    public String toString() {
        // The serial number is printed in single quotes, so an empty value stays visible in logs.
        return "SyncErrorData{" +
                "serialNumber='" + serialNumber + '\'' +
                ", errorType=" + errorType +
                '}';
    }
}
