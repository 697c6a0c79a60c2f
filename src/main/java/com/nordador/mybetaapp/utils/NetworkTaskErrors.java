/*
 * Classifies exceptions from network tasks into a fixed set of error types, each carrying a short
 * error code for display or logging.
 */
package com.nordador.mybetaapp.utils;

import java.io.IOException;
import java.net.SocketTimeoutException;

import org.json.JSONException;

public class NetworkTaskErrors {
    public enum Type {
        NO_NETWORK("A001"),
        HTTP_REQUEST_TIMED_OUT("A002"),
        HTTP_RESPONSE_CODE_NOT_OK("A003"),
        GENERIC_IO("A004"),
        UNEXPECTED_SERVER_RESPONSE("A005"),
        GENERIC("A006");

        public final String errorCode;

        Type(String errorCode) {
            this.errorCode = errorCode;
        }

        @Override
        public String toString() {
            // Example: NO_NETWORK prints as "NO_NETWORK (errorCode: A001)".
            return super.toString() + " (errorCode: " + errorCode + ")";
        }
    }

    /**
     * Test order matters: any IOException raised while offline counts as NO_NETWORK even if it is
     * a timeout, and SocketTimeoutException, an IOException subclass, is tested before the generic
     * IO branch. Anything unmatched, including null, yields GENERIC.
     */
    public static Type getErrorType(Exception e){
        Type errorType = Type.GENERIC;
        if (e instanceof NoNetworkException
                || (e instanceof IOException && !NetworkUtils.isAnyNetworkConnected())){
            errorType = Type.NO_NETWORK;
        } else if (e instanceof SocketTimeoutException){
            errorType = Type.HTTP_REQUEST_TIMED_OUT;
        } else if (e instanceof BadHttpResponseCodeException){
            errorType = Type.HTTP_RESPONSE_CODE_NOT_OK;
        } else if (e instanceof IOException){
            errorType = Type.GENERIC_IO;
        } else if (e instanceof JSONException){
            errorType = Type.UNEXPECTED_SERVER_RESPONSE;
        }
        return errorType;
    }

}
