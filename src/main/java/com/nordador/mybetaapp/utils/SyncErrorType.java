/*
 * Sync error categories; the NETWORKING_ values mirror NetworkTaskErrors.Type one to one, while
 * GENERIC has no networking source.
 */
package com.nordador.mybetaapp.utils;

public enum SyncErrorType {
    NETWORKING_NO_INTERNET,
    NETWORKING_HTTP_REQUEST_TIMED_OUT,
    NETWORKING_HTTP_RESPONSE_CODE_NOT_OK,
    NETWORKING_GENERIC_IO,
    NETWORKING_UNEXPECTED_SERVER_RESPONSE,
    NETWORKING_GENERIC,

    GENERIC;

    /**
     * Maps each networking type to its NETWORKING_ counterpart, so this method never returns
     * GENERIC.
     */
    public static SyncErrorType map(NetworkTaskErrors.Type networkingErrorType) {
        SyncErrorType errorType;
        switch (networkingErrorType){
            case NO_NETWORK:
                errorType = NETWORKING_NO_INTERNET;
                break;
            case HTTP_REQUEST_TIMED_OUT:
                errorType = NETWORKING_HTTP_REQUEST_TIMED_OUT;
                break;
            case HTTP_RESPONSE_CODE_NOT_OK:
                errorType = NETWORKING_HTTP_RESPONSE_CODE_NOT_OK;
                break;
            case GENERIC_IO:
                errorType = NETWORKING_GENERIC_IO;
                break;
            case UNEXPECTED_SERVER_RESPONSE:
                errorType = NETWORKING_UNEXPECTED_SERVER_RESPONSE;
                break;
            case GENERIC:
                errorType = NETWORKING_GENERIC;
                break;
            // Reached only for a Type constant added without a case here; a null argument throws
            // NullPointerException at the switch instead.
            default:
                throw new RuntimeException("unexpected networkingErrorType " + networkingErrorType);
        }
        return errorType;
    }
}
