/*
 * Holds the desktop domain, mobile domain and locale of one server, and converts them to and from
 * an org.json object under the keys desktop_domain, mobile_domain and locale. Equality and hashing
 * depend on the locale alone, so two servers with the same locale but different domains are equal.
 */
package com.nordador.mybetaapp.model;

import com.nordador.mybetaapp.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model describing betaconnect server.
 */
public class BetaServer {
    private static final String TAG = BetaServer.class.getSimpleName();

    private String desktopDomain;
    private String mobileDomain;
    private String locale;

    public BetaServer() { }

    /**
     * Both domains are required keys and locale is optional. If a required key is absent, the
     * JSONException is logged and every field not yet set stays null, so a missing desktop_domain
     * also leaves mobileDomain unset.
     */
    public BetaServer(JSONObject serverJson) {
        try {
            setDesktopDomain(serverJson.getString("desktop_domain"));
            setMobileDomain(serverJson.getString("mobile_domain"));
            if (serverJson.has("locale")) {
                setLocale(serverJson.getString("locale"));
            }
        } catch (JSONException e) {
            Logger.e(TAG, "Error initializing BetaServer from JSON: " + e.getMessage(), e);
        }
    }

    public String getDesktopDomain() {
        return desktopDomain;
    }

    public void setDesktopDomain(String desktopDomain) {
        this.desktopDomain = desktopDomain;
    }

    public String getMobileDomain() {
        return mobileDomain;
    }

    public void setMobileDomain(String mobileDomain) {
        this.mobileDomain = mobileDomain;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    /**
     * Under org.json, putting a null value removes the key, so a null locale is left out and reads
     * back as null through the constructor.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject serverJson = new JSONObject();
        serverJson.put("desktop_domain", desktopDomain);
        serverJson.put("mobile_domain", mobileDomain);
        serverJson.put("locale", locale);
        return serverJson;
    }

    public static BetaServer fromJson(JSONObject serverJson) {
        return new BetaServer(serverJson);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof BetaServer) {
            BetaServer that = (BetaServer) obj;
            // only the locales are compared
            return this.locale != null && this.locale.equals(that.getLocale());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // With a null locale, equals matches only the same instance, so the identity hash keeps
        // the two methods consistent.
        return locale != null ? locale.hashCode() : System.identityHashCode(this);
    }

    @Override
    public String toString() {
        return "BetaServer {" +
                "desktopDomain: " + getPrettyField(desktopDomain) +
                ", mobileDomain: " + getPrettyField(mobileDomain) +
                ", locale: " + getPrettyField(locale) +
                "} ";
    }

    /**
     * A null field stays null, and string concatenation prints it as null without quotes.
     */
    private String getPrettyField(String field) {
        return field != null ? "'" + field + "'" : field;
    }
}
