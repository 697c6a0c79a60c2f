/*
 * STAND-IN: the Java integration interface of the MGC protocol library replacement (see iMGCAPI.h for
 * the protocol). Through these functions the Java side hands over its callbacks and feeds the library
 * the link's events: devices added and removed, received BLE chunks, heartbeats and response timeouts.
 */
#ifndef JMGCII_H
#define JMGCII_H

#include "iMGCAPI.h"

static inline void InitInit(MGC_VoidCallback init, MGC_VoidCallback exit, MGC_FlagCallback startStop, MGC_FlagCallback lock) {
    mgc.init = init;
    mgc.exit = exit;
    mgc.startStop = startStop;
    mgc.lock = lock;
}

static inline void ResetInit(MGC_ResetCallback reset) { MgcLock lock; mgc.reset = reset; }

static inline void MessageInit(MGC_SendCallback send) { MgcLock lock; mgc.send = send; }

static inline void TimerInit(MGC_TimerCallback heartbeat, MGC_TimerCallback response) {
    MgcLock lock;
    mgc.heartbeatTimer = heartbeat;
    mgc.responseTimer = response;
}

static inline void EncryptionInit(MGC_AESInitCallback aesInit, MGC_AESCallback aes) {
    MgcLock lock;
    mgc.aesInit = aesInit;
    mgc.aes = aes;
}

// deviceName arrives as a temporary copy of the Java string, so it is copied here.
static inline void AddDevice(uint32_t handle, uint32_t deviceType, uint8_t* deviceName) {
    std::string name(deviceName ? (const char*) deviceName : "");
    bool started;
    {
        MgcLock lock;
        started = mgc.state == MGC_STATE_STARTED;
        if (started) {
            MgcDevice device;
            device.name = name;
            mgc.devices[handle] = device;
        }
    }
    if (!started) {
        mgcDebug(1, "device %u not added: the library is not started", handle);
        return;
    }
    uint8_t key[16];
    if (mgc.aesInit) {
        mgcSessionKey(name, 0x00, key);
        mgc.aesInit(handle, key, 1);
        mgcSessionKey(name, 0xFF, key);
        mgc.aesInit(handle, key, 0);
    }
    mgcDebug(3, "device %u added: %s, type %u", handle, name.c_str(), deviceType);
    if (mgc.addDevice) mgc.addDevice(handle, deviceType, (uint8_t*) name.c_str());
    if (mgc.heartbeatTimer) mgc.heartbeatTimer(handle, 1);
}

static inline void RemoveDevice(uint32_t handle) {
    {
        MgcLock lock;
        if (mgc.devices.erase(handle) == 0) return;
    }
    if (mgc.heartbeatTimer) mgc.heartbeatTimer(handle, 0);
    if (mgc.responseTimer) mgc.responseTimer(handle, 0);
    mgcDebug(3, "device %u removed", handle);
    if (mgc.removeDevice) mgc.removeDevice(handle);
}

// Gathers the chunks of a frame; a whole frame is decrypted and checked, becomes the device's current
// message and is reported as a reply or as a message the device sent by itself.
static inline void ParseMessage(uint32_t handle, uint8_t* message, uint16_t messageLength) {
    std::vector<uint8_t> frame;
    {
        MgcLock lock;
        std::map<uint32_t, MgcDevice>::iterator it = mgc.devices.find(handle);
        if (it == mgc.devices.end()) return;
        std::vector<uint8_t>& inbox = it->second.inbox;
        inbox.insert(inbox.end(), message, message + messageLength);
        while (!inbox.empty() && inbox[0] != MGC_FRAME_SYNC) inbox.erase(inbox.begin());
        if (inbox.size() >= 2 && (inbox[1] == 0 || inbox[1] > 15)) { inbox.clear(); return; }
        if (inbox.size() < 2 || inbox.size() < 2 + (size_t) inbox[1] * 16) return;
        frame.assign(inbox.begin(), inbox.begin() + 2 + inbox[1] * 16);
        inbox.erase(inbox.begin(), inbox.begin() + frame.size());
    }
    std::vector<uint8_t> plain(frame.size() - 2, 0);
    if (mgc.aes == 0) return;
    mgc.aes(handle, (uint32_t) plain.size(), frame.data() + 2, plain.data(), 0);
    size_t length = 3 + (size_t) plain[2] + 2;
    if (length > plain.size() || mgcRead(plain, length - 2, 2) != mgcCrc16(plain.data(), length - 2)) {
        mgcDebug(2, "device %u: message dropped, bad length or CRC", handle);
        return;
    }
    plain.resize(length);
    bool spontaneous = (plain[1] & 1) != 0;
    {
        MgcLock lock;
        std::map<uint32_t, MgcDevice>::iterator it = mgc.devices.find(handle);
        if (it == mgc.devices.end()) return;
        it->second.current = plain;
        if (!spontaneous) {
            it->second.outstanding.clear();
            it->second.timeouts = 0;
        }
    }
    mgcDebug(4, "device %u: received message %u (%u bytes)%s", handle, plain[0], (unsigned) length, spontaneous ? ", spontaneous" : "");
    if (spontaneous) {
        if (mgc.spontaneous) mgc.spontaneous(handle, length, plain[0]);
    } else {
        if (mgc.responseTimer) mgc.responseTimer(handle, 0);
        if (mgc.received) mgc.received(handle, length, plain[0]);
    }
}

static inline void HeartBeat(uint32_t handle) {
    {
        MgcLock lock;
        std::map<uint32_t, MgcDevice>::iterator it = mgc.devices.find(handle);
        if (it == mgc.devices.end() || !it->second.outstanding.empty()) return;
    }
    mgcSendRequest(handle, mgcRequest(REQUEST_HEARTBEAT, 0, 0), false);
}

// Repeats the outstanding request; after MGC_RESPONSE_RETRIES timeouts asks for a new connection.
static inline void ResponseTimeout(uint32_t handle) {
    std::vector<uint8_t> request;
    bool reset = false;
    {
        MgcLock lock;
        std::map<uint32_t, MgcDevice>::iterator it = mgc.devices.find(handle);
        if (it == mgc.devices.end()) return;
        MgcDevice& device = it->second;
        if (device.outstanding.empty()) {
            // answered meanwhile: nothing to repeat
        } else if (++device.timeouts >= MGC_RESPONSE_RETRIES) {
            device.outstanding.clear();
            device.timeouts = 0;
            reset = true;
        } else {
            request = device.outstanding;
        }
    }
    if (!request.empty()) {
        mgcDebug(2, "device %u: no response, repeating request %u", handle, request[0]);
        mgcSendRequest(handle, request, true);
    } else {
        if (mgc.responseTimer) mgc.responseTimer(handle, 0);
        if (reset) {
            mgcDebug(1, "device %u: no response, resetting the connection", handle);
            if (mgc.reset) mgc.reset(handle);
        }
    }
}

#endif
