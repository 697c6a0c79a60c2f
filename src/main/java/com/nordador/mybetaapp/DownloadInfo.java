/*
 * Carries the URL, content disposition, MIME type and HTTP headers for a download request, and
 * implements Serializable so it can be stored or passed on in serialized form.
 */
package com.nordador.mybetaapp;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Defines the information needed to make a download request.
 */
public class DownloadInfo implements Serializable {
    private static final long serialVersionUID = -6214123782934853177L;
    public final String url;
    public final String contentDisposition;
    public final String mimetype;

    public final HashMap<String, String> headers;

    public DownloadInfo(String url, String contentDisposition, String mimetype, final Map<String, String> headers) {
        this.url = url;
        this.contentDisposition = contentDisposition;
        this.mimetype = mimetype;
        // Copies the headers into a new HashMap, so later changes to the caller's map do not reach
        // this object; a null map throws NullPointerException.
        this.headers = new HashMap<>(headers);
    }
}
