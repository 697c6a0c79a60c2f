/*
 * Immutable outcome of a task: a payload or an exception, with success derived from whether the
 * exception is null. toString prints JSON payloads indented for logs.
 */
package com.nordador.mybetaapp.utils.task;

import org.json.JSONException;
import org.json.JSONObject;

public class Result<T> {

    public final T payload;

    public final Exception error;

    public final boolean success;

    private Result(T payload, Exception error) {
        this.payload = payload;
        this.error = error;
        // success depends only on error, so of(null) is a success with a null payload and
        // errorOf(null) also counts as a success.
        this.success = error == null;
    }

    public static <T> Result<T> of(T payload) {
        return new Result<>(payload, null);
    }

    public static <T> Result<T> errorOf(Exception e) {
        return new Result<>(null, e);
    }

    @Override
    public String toString() {
        return "Result { " +
                "success: " + success +
                ", error: " + error +
                ", payload: " + getPayloadPrettyString() +
                " }";
    }

    private String getPayloadPrettyString() {
        if (payload == null) {
            return null;
        } else if (payload instanceof JSONObject) {
            JSONObject jsonObject = (JSONObject) payload;

            try {
                // Indents nested JSON by two spaces per level.
                return jsonObject.toString(2);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        } else {
            return payload.toString();
        }
    }

}
