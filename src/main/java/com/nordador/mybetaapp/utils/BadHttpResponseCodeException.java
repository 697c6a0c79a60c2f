package com.nordador.mybetaapp.utils;

/**
 * A server answer whose HTTP status is not 200; the message carries the status code and the
 * answer's body.
 */
public class BadHttpResponseCodeException extends Exception {

    public BadHttpResponseCodeException(int code, String body) {
        super("HTTP response code " + code + ", body: " + body);
    }
}
