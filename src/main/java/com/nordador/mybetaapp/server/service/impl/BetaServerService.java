/*
 * Forwards server operations to the BetaServerDao singleton: loading locales and localized
 * strings, registering devices, sending event batches, checking for a newer client, and reading or
 * setting the current server, session token and settings. The class keeps no state of its own
 * apart from its own singleton instance, and each method fetches the DAO afresh through getDao.
 * Its only logic is in getLocale, which falls back to a fixed locale when no server is set.
 */
package com.nordador.mybetaapp.server.service.impl;

import androidx.core.util.Pair;

import com.nordador.mgc.device.BetaEvent;
import com.nordador.mgc.device.Device;
import com.nordador.mybetaapp.model.BetaServer;
import com.nordador.mybetaapp.server.dao.impl.BetaServerDao;
import com.nordador.mybetaapp.utils.task.CancellationState;
import com.nordador.mybetaapp.utils.task.Result;

import java.util.List;

import org.json.JSONObject;

public class BetaServerService {

    private static BetaServerService instance;

    private BetaServerService() {
    }

    /**
     * Synchronized so that concurrent first calls cannot each create an instance; after the first
     * call this simply returns the stored one.
     */
    public static synchronized BetaServerService getInstance() {
        if (instance == null) {
            instance = new BetaServerService();
        }
        return instance;
    }

    public Result<JSONObject> loadLocales(String calledBy) {
        return getDao().loadLocales(calledBy);
    }

    public Result<Pair<List<String>, Boolean>> loadLocalizedStrings(String fullPath, CancellationState cancellationState) {
        return getDao().loadLocalizedStrings(fullPath, cancellationState);
    }

    /**
     * Looked up on every call instead of being cached in a field, so this service always uses
     * whatever instance BetaServerDao.getInstance returns at that moment.
     */
    private BetaServerDao getDao() {
        return BetaServerDao.getInstance();
    }

    public Result<JSONObject> registerDevice(Device device, String fcmToken) {
        return getDao().registerDevice(device, fcmToken);
    }

    public void storeSettings(String fullPath) {
        getDao().storeSettings(fullPath);
    }

    public String getLocale() {
        // When getServer returns null, "en_US" is returned; otherwise the server's own locale is
        // returned, which may itself be null.
        return getServer() != null ? getServer().getLocale() : "en_US";
    }

    public BetaServer getServer() {
        return getDao().getServer();
    }

    public void setServer(BetaServer server) {
        getDao().setServer(server);
    }

    public Result<JSONObject> sendEventList(Device device, List<BetaEvent> betaEventList, String batchId) {
        return getDao().sendEventList(device, betaEventList, batchId);
    }

    public String getSessionToken() {
        return getDao().getSessionToken();
    }

    public void setSessionToken(String sessionToken) {
        getDao().setSessionToken(sessionToken);
    }

    public boolean getLoginSuccess() {
        return getDao().getLoginSuccess();
    }

    public void addSavedDevice(Device device, String serialNumber) {
        getDao().addSavedDevice(device, serialNumber);
    }

    public Result<JSONObject> isNewClientNeeded(String appVersion) {
        return getDao().isNewClientNeeded(appVersion);
    }

    public String getRegisterFcmTokenUrl() {
        return getDao().getRegisterFcmTokenUrl();
    }
}
