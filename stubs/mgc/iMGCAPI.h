/*
 * STAND-IN: a small working replacement of the MGC protocol library of the autoinjector's maker,
 * which can't be had here. Header-only C++; JavaCPP compiles it, with jMGCII.h, into jniMGComms for
 * com.nordador.mgc.device.cpp.MGC. It is not the maker's library: the frame layout, the key setup
 * and the ids not named by the app are this replacement's own, described below, and the autoinjector
 * stand-in of stubs/ speaks the same.
 *
 * Link layer (what travels over BLE, in chunks of at most 20 bytes):
 *   frame = 0xB5, n, ciphertext of n * 16 bytes (1 <= n <= 15)
 * ParseMessage gathers chunks per device until a whole frame is there; bytes before a 0xB5 are dropped.
 *
 * Encryption: AES-128-CBC, zero IV, no padding, each frame on its own, through the AES callback.
 * Session keys, set through the AES init callback when a device is added, from its serial number S:
 *   key[i] = S[i mod len(S)] ^ (0x3C + 7 * i) ^ d      (i = 0..15, bytes, d = 0x00 app->device, 0xFF device->app)
 *
 * Message (the plaintext of a frame), little-endian numbers:
 *   id (1 byte), flags (1 byte, bit 0: the device sends it by itself), L (1 byte), payload (L bytes),
 *   CRC-16/CCITT-FALSE (poly 0x1021, init 0xFFFF) of the bytes before it (2 bytes), zeros up to n * 16.
 * A message's length, as the callbacks report it, is 3 + L + 2.
 *
 * App -> device:
 *   1   REQUEST_DEVICE_INFO       no payload
 *   2   REQUEST_SET_DEVICE_TIME   u32 UTC seconds
 *   3   REQUEST_HEARTBEAT         no payload
 *   64  REQUEST_LOG_ENTRY         u16 index
 * Device -> app:
 *   128 MSG_REPLY_DEVICE_INFO     serial number (16 bytes, NUL-padded), u8 major, u8 minor, u16 build,
 *                                 u32 device time, u32 production time, u16 used log entries,
 *                                 u16 total log entries, u16 battery mV, u8 battery %, u8 charging state
 *   133 MSG_ACKNOWLEDGE           u8 id of the acknowledged request
 *   134 MSG_NO_ACKNOWLEDGE        u8 id of the refused request, u8 cause (1: no such log entry, 2: bad value)
 *   144 MSG_REPLY_LOG_ENTRY       u16 index, u8 type, u32 timestamp, then by type:
 *                                 0 injection: u32 data (bits 0-1 dose, 2-3 depth, 4-5 speed, as
 *                                   BetaEvent reads them), u16 sledge current 1, 2, u16 plunger current 1, 2,
 *                                   u16 plunger distance, u16 time, u8 termination cause
 *                                 1 error: u16 error code, u16 parameter 0..5
 *                                 2 reset: u16 error code, u16 parameter 0..7, u16 injection sequence
 *                                 3 clock set: u32 time before
 * Every request starts the response timer; any message the device sends in answer stops it. After
 * MGC_RESPONSE_RETRIES timeouts in a row the request is given up and the reset callback asks for a new
 * connection. While a device is added, its heartbeat timer runs and each HeartBeat sends
 * REQUEST_HEARTBEAT when no other request is outstanding.
 *
 * Return values: 0 success, 1 not started, 2 unknown device, 3 no such field in the current message
 * (or its length differs), 4 bad argument, 5 no send callback.
 */
#ifndef IMGCAPI_H
#define IMGCAPI_H

#include <stdint.h>
#include <stdio.h>
#include <stdarg.h>
#include <string.h>
#include <map>
#include <string>
#include <vector>

typedef void (*MGC_AddDeviceCallback)(uint32_t deviceHandle, uint32_t deviceType, uint8_t* deviceName);
typedef void (*MGC_RemoveDeviceCallback)(uint32_t deviceHandle);
typedef void (*MGC_MsgCallback)(uint32_t deviceHandle, uint64_t messageLength, uint32_t messageId);
typedef void (*MGC_DebugStringCallback)(uint8_t* message);
typedef void (*MGC_VoidCallback)();
typedef void (*MGC_FlagCallback)(unsigned char flag);
typedef void (*MGC_TimerCallback)(uint32_t deviceHandle, unsigned char start);
typedef void (*MGC_ResetCallback)(uint32_t deviceHandle);
typedef void (*MGC_AESInitCallback)(uint32_t deviceHandle, uint8_t* key, unsigned char encrypt);
typedef void (*MGC_AESCallback)(uint32_t deviceHandle, uint32_t length, uint8_t* input, uint8_t* output, unsigned char encrypt);
typedef void (*MGC_SendCallback)(uint32_t deviceHandle, uint8_t* message, uint32_t length);

enum {
    MGC_OK = 0, MGC_ERR_NOT_STARTED = 1, MGC_ERR_UNKNOWN_DEVICE = 2, MGC_ERR_NO_FIELD = 3,
    MGC_ERR_ARGUMENT = 4, MGC_ERR_NO_SEND = 5
};
enum {
    REQUEST_DEVICE_INFO = 1, REQUEST_SET_DEVICE_TIME = 2, REQUEST_HEARTBEAT = 3, REQUEST_LOG_ENTRY = 64,
    MSG_REPLY_DEVICE_INFO = 128, MSG_ACKNOWLEDGE = 133, MSG_NO_ACKNOWLEDGE = 134, MSG_REPLY_LOG_ENTRY = 144
};
enum { LOG_INJECTION = 0, LOG_ERROR = 1, LOG_RESET = 2, LOG_CLOCK_SET = 3 };
enum { MGC_STATE_OFF = 0, MGC_STATE_INITIALIZED = 1, MGC_STATE_STARTED = 2 };

static const uint8_t MGC_FRAME_SYNC = 0xB5;
static const int MGC_RESPONSE_RETRIES = 3;
static const uint32_t MGC_VERSION_MAJOR = 1, MGC_VERSION_MINOR = 0, MGC_VERSION_BUILD = 1;

struct MgcDevice {
    std::string name;
    std::vector<uint8_t> inbox;          // chunks of a frame not yet complete
    std::vector<uint8_t> current;        // the last message received, decrypted, without padding
    std::vector<uint8_t> outstanding;    // the last request sent and not yet answered
    int timeouts = 0;
};

struct MgcState {
    int state = MGC_STATE_OFF;
    int debugLevel = 0;
    MGC_DebugStringCallback debug = 0;
    MGC_AddDeviceCallback addDevice = 0;
    MGC_RemoveDeviceCallback removeDevice = 0;
    MGC_MsgCallback received = 0, spontaneous = 0;
    MGC_VoidCallback init = 0, exit = 0;
    MGC_FlagCallback startStop = 0, lock = 0;
    MGC_TimerCallback heartbeatTimer = 0, responseTimer = 0;
    MGC_ResetCallback reset = 0;
    MGC_AESInitCallback aesInit = 0;
    MGC_AESCallback aes = 0;
    MGC_SendCallback send = 0;
    std::map<uint32_t, MgcDevice> devices;
};

static MgcState mgc;

// Guards the shared state through the application's lock callback, which must be released on the
// thread that took it; no callback other than the lock one is called while it is held.
struct MgcLock {
    MgcLock() { if (mgc.lock) mgc.lock(1); }
    ~MgcLock() { if (mgc.lock) mgc.lock(0); }
};

// level: 1 error, 2 warning, 3 info, 4 debug, 5 trace; written when at or below the level set.
static void mgcDebug(int level, const char* format, ...) {
    if (mgc.debug == 0 || level > mgc.debugLevel) return;
    char text[256];
    va_list args;
    va_start(args, format);
    vsnprintf(text, sizeof text, format, args);
    va_end(args);
    mgc.debug((uint8_t*) text);
}

static uint16_t mgcCrc16(const uint8_t* data, size_t length) {
    uint16_t crc = 0xFFFF;
    for (size_t i = 0; i < length; i++) {
        crc ^= (uint16_t) (data[i] << 8);
        for (int bit = 0; bit < 8; bit++) crc = (crc & 0x8000) ? (uint16_t) ((crc << 1) ^ 0x1021) : (uint16_t) (crc << 1);
    }
    return crc;
}

static void mgcSessionKey(const std::string& serial, uint8_t direction, uint8_t key[16]) {
    std::string s = serial.empty() ? std::string("0") : serial;
    for (int i = 0; i < 16; i++) key[i] = (uint8_t) (s[i % s.size()] ^ (0x3C + 7 * i) ^ direction);
}

static uint32_t mgcRead(const std::vector<uint8_t>& m, size_t offset, int bytes) {
    uint32_t value = 0;
    for (int i = bytes - 1; i >= 0; i--) value = (value << 8) | m[offset + i];
    return value;
}

// Encrypts a request for the device and hands it to the send callback; starts the response timer.
static int mgcSendRequest(uint32_t handle, const std::vector<uint8_t>& request, bool isRetry) {
    uint8_t id = 0;
    {
        MgcLock lock;
        if (mgc.state != MGC_STATE_STARTED) return MGC_ERR_NOT_STARTED;
        std::map<uint32_t, MgcDevice>::iterator it = mgc.devices.find(handle);
        if (it == mgc.devices.end()) return MGC_ERR_UNKNOWN_DEVICE;
        if (mgc.send == 0 || mgc.aes == 0) return MGC_ERR_NO_SEND;
        it->second.outstanding = request;
        if (!isRetry) it->second.timeouts = 0;
        id = request[0];
    }
    std::vector<uint8_t> plain(request);
    uint16_t crc = mgcCrc16(plain.data(), plain.size());
    plain.push_back((uint8_t) crc);
    plain.push_back((uint8_t) (crc >> 8));
    plain.resize((plain.size() + 15) / 16 * 16, 0);
    std::vector<uint8_t> frame(2 + plain.size(), 0);
    frame[0] = MGC_FRAME_SYNC;
    frame[1] = (uint8_t) (plain.size() / 16);
    mgc.aes(handle, (uint32_t) plain.size(), plain.data(), frame.data() + 2, 1);
    mgcDebug(4, "device %u: sending request %u (%u bytes)", handle, id, (unsigned) frame.size());
    if (mgc.responseTimer) mgc.responseTimer(handle, 1);
    mgc.send(handle, frame.data(), (uint32_t) frame.size());
    return MGC_OK;
}

static std::vector<uint8_t> mgcRequest(uint8_t id, uint32_t value, int valueBytes) {
    std::vector<uint8_t> request;
    request.push_back(id);
    request.push_back(0);
    request.push_back((uint8_t) valueBytes);
    for (int i = 0; i < valueBytes; i++) request.push_back((uint8_t) (value >> (8 * i)));
    return request;
}

// Reads a field of the device's current message: its id must be messageId (and, for log entries,
// its type entryType unless -1), and messageLength its length. offset counts from the payload.
static int mgcField(uint32_t handle, uint64_t messageLength, int messageId, int entryType, size_t offset, int bytes, uint32_t* out) {
    MgcLock lock;
    std::map<uint32_t, MgcDevice>::iterator it = mgc.devices.find(handle);
    if (it == mgc.devices.end()) return MGC_ERR_UNKNOWN_DEVICE;
    const std::vector<uint8_t>& m = it->second.current;
    if (m.size() < 5 || m.size() != messageLength || m[0] != messageId) return MGC_ERR_NO_FIELD;
    if (entryType >= 0 && (m[2] < 3 || m[3 + 2] != entryType)) return MGC_ERR_NO_FIELD;
    if (3 + offset + bytes > m.size() - 2) return MGC_ERR_NO_FIELD;
    if (out) *out = mgcRead(m, 3 + offset, bytes);
    return MGC_OK;
}

static inline int MGCAPI_RegisterCallbacks(MGC_AddDeviceCallback addDevice, MGC_RemoveDeviceCallback removeDevice,
                                           MGC_MsgCallback received, MGC_MsgCallback spontaneous) {
    MgcLock lock;
    mgc.addDevice = addDevice;
    mgc.removeDevice = removeDevice;
    mgc.received = received;
    mgc.spontaneous = spontaneous;
    return MGC_OK;
}

static inline int MGCAPI_SetMGCDebugMode(int debugMode, MGC_DebugStringCallback callback) {
    mgc.debugLevel = debugMode;
    mgc.debug = callback;
    mgcDebug(3, "debug level %d", debugMode);
    return MGC_OK;
}

static inline int MGCAPI_Init() {
    { MgcLock lock; mgc.state = MGC_STATE_INITIALIZED; }
    if (mgc.init) mgc.init();
    return MGC_OK;
}

static inline int MGCAPI_Start() {
    {
        MgcLock lock;
        if (mgc.state == MGC_STATE_OFF) return MGC_ERR_NOT_STARTED;
        mgc.state = MGC_STATE_STARTED;
    }
    if (mgc.startStop) mgc.startStop(1);
    mgcDebug(3, "started");
    return MGC_OK;
}

static inline int MGCAPI_Stop() {
    {
        MgcLock lock;
        if (mgc.state != MGC_STATE_STARTED) return MGC_ERR_NOT_STARTED;
        mgc.state = MGC_STATE_INITIALIZED;
    }
    if (mgc.startStop) mgc.startStop(0);
    mgcDebug(3, "stopped");
    return MGC_OK;
}

static inline int MGCAPI_Exit() {
    { MgcLock lock; mgc.state = MGC_STATE_OFF; mgc.devices.clear(); }
    if (mgc.exit) mgc.exit();
    return MGC_OK;
}

static inline int MGCAPI_GetMGCVersion(uint32_t* major, uint32_t* minor, uint32_t* build) {
    *major = MGC_VERSION_MAJOR;
    *minor = MGC_VERSION_MINOR;
    *build = MGC_VERSION_BUILD;
    return MGC_OK;
}

static inline int MGCAPI_RequestDeviceInfo(uint32_t handle) { return mgcSendRequest(handle, mgcRequest(REQUEST_DEVICE_INFO, 0, 0), false); }
static inline int MGCAPI_RequestLogEntry(uint32_t handle, uint32_t index) {
    if (index > 0xFFFF) return MGC_ERR_ARGUMENT;
    return mgcSendRequest(handle, mgcRequest(REQUEST_LOG_ENTRY, index, 2), false);
}
static inline int MGCAPI_SetDeviceTime(uint32_t handle, int64_t utcTime) {
    if (utcTime < 0 || utcTime > 0xFFFFFFFFLL) return MGC_ERR_ARGUMENT;
    return mgcSendRequest(handle, mgcRequest(REQUEST_SET_DEVICE_TIME, (uint32_t) utcTime, 4), false);
}

#define MGC_GETTER(name, id, type, offset, bytes) \
    static inline int name(uint32_t handle, uint64_t messageLength, uint32_t* out) { \
        return mgcField(handle, messageLength, id, type, offset, bytes, out); }

MGC_GETTER(MGCAPI_GetNoAcknowledge_MessageID, MSG_NO_ACKNOWLEDGE, -1, 0, 1)
MGC_GETTER(MGCAPI_GetNoAcknowledge_Cause, MSG_NO_ACKNOWLEDGE, -1, 1, 1)
MGC_GETTER(MGCAPI_GetAcknowledge_MessageID, MSG_ACKNOWLEDGE, -1, 0, 1)
MGC_GETTER(MGCAPI_GetDeviceInfo_MajorVersion, MSG_REPLY_DEVICE_INFO, -1, 16, 1)
MGC_GETTER(MGCAPI_GetDeviceInfo_MinorVersion, MSG_REPLY_DEVICE_INFO, -1, 17, 1)
MGC_GETTER(MGCAPI_GetDeviceInfo_BuildNumber, MSG_REPLY_DEVICE_INFO, -1, 18, 2)
MGC_GETTER(MGCAPI_GetDeviceInfo_DeviceTime, MSG_REPLY_DEVICE_INFO, -1, 20, 4)
MGC_GETTER(MGCAPI_GetDeviceInfo_ProductionTime, MSG_REPLY_DEVICE_INFO, -1, 24, 4)
MGC_GETTER(MGCAPI_GetDeviceInfo_UsedLogEntries, MSG_REPLY_DEVICE_INFO, -1, 28, 2)
MGC_GETTER(MGCAPI_GetDeviceInfo_TotalLogEntries, MSG_REPLY_DEVICE_INFO, -1, 30, 2)
MGC_GETTER(MGCAPI_GetDeviceInfo_BatteryVoltage, MSG_REPLY_DEVICE_INFO, -1, 32, 2)
MGC_GETTER(MGCAPI_GetDeviceInfo_BatteryCapacity, MSG_REPLY_DEVICE_INFO, -1, 34, 1)
MGC_GETTER(MGCAPI_GetDeviceInfo_ChargingState, MSG_REPLY_DEVICE_INFO, -1, 35, 1)
MGC_GETTER(MGCAPI_GetLogEntry_Index, MSG_REPLY_LOG_ENTRY, -1, 0, 2)
MGC_GETTER(MGCAPI_GetLogEntry_EntryType, MSG_REPLY_LOG_ENTRY, -1, 2, 1)
MGC_GETTER(MGCAPI_GetLogEntry_Timestamp, MSG_REPLY_LOG_ENTRY, -1, 3, 4)
MGC_GETTER(MGCAPI_GetInjectionEntry_Data, MSG_REPLY_LOG_ENTRY, LOG_INJECTION, 7, 4)
MGC_GETTER(MGCAPI_GetInjectionEntry_SledgeCurrent1, MSG_REPLY_LOG_ENTRY, LOG_INJECTION, 11, 2)
MGC_GETTER(MGCAPI_GetInjectionEntry_SledgeCurrent2, MSG_REPLY_LOG_ENTRY, LOG_INJECTION, 13, 2)
MGC_GETTER(MGCAPI_GetInjectionEntry_PlungerCurrent1, MSG_REPLY_LOG_ENTRY, LOG_INJECTION, 15, 2)
MGC_GETTER(MGCAPI_GetInjectionEntry_PlungerCurrent2, MSG_REPLY_LOG_ENTRY, LOG_INJECTION, 17, 2)
MGC_GETTER(MGCAPI_GetInjectionEntry_PlungerDistance, MSG_REPLY_LOG_ENTRY, LOG_INJECTION, 19, 2)
MGC_GETTER(MGCAPI_GetInjectionEntry_Time, MSG_REPLY_LOG_ENTRY, LOG_INJECTION, 21, 2)
MGC_GETTER(MGCAPI_GetInjectionEntry_TerminationCause, MSG_REPLY_LOG_ENTRY, LOG_INJECTION, 23, 1)
MGC_GETTER(MGCAPI_GetErrorEntry_ErrorCode, MSG_REPLY_LOG_ENTRY, LOG_ERROR, 7, 2)
MGC_GETTER(MGCAPI_GetErrorEntry_ErrorParameter0, MSG_REPLY_LOG_ENTRY, LOG_ERROR, 9, 2)
MGC_GETTER(MGCAPI_GetErrorEntry_ErrorParameter1, MSG_REPLY_LOG_ENTRY, LOG_ERROR, 11, 2)
MGC_GETTER(MGCAPI_GetErrorEntry_ErrorParameter2, MSG_REPLY_LOG_ENTRY, LOG_ERROR, 13, 2)
MGC_GETTER(MGCAPI_GetErrorEntry_ErrorParameter3, MSG_REPLY_LOG_ENTRY, LOG_ERROR, 15, 2)
MGC_GETTER(MGCAPI_GetErrorEntry_ErrorParameter4, MSG_REPLY_LOG_ENTRY, LOG_ERROR, 17, 2)
MGC_GETTER(MGCAPI_GetErrorEntry_ErrorParameter5, MSG_REPLY_LOG_ENTRY, LOG_ERROR, 19, 2)
MGC_GETTER(MGCAPI_GetResetEntry_ErrorCode, MSG_REPLY_LOG_ENTRY, LOG_RESET, 7, 2)
MGC_GETTER(MGCAPI_GetResetEntry_ErrorParameter0, MSG_REPLY_LOG_ENTRY, LOG_RESET, 9, 2)
MGC_GETTER(MGCAPI_GetResetEntry_ErrorParameter1, MSG_REPLY_LOG_ENTRY, LOG_RESET, 11, 2)
MGC_GETTER(MGCAPI_GetResetEntry_ErrorParameter2, MSG_REPLY_LOG_ENTRY, LOG_RESET, 13, 2)
MGC_GETTER(MGCAPI_GetResetEntry_ErrorParameter3, MSG_REPLY_LOG_ENTRY, LOG_RESET, 15, 2)
MGC_GETTER(MGCAPI_GetResetEntry_ErrorParameter4, MSG_REPLY_LOG_ENTRY, LOG_RESET, 17, 2)
MGC_GETTER(MGCAPI_GetResetEntry_ErrorParameter5, MSG_REPLY_LOG_ENTRY, LOG_RESET, 19, 2)
MGC_GETTER(MGCAPI_GetResetEntry_ErrorParameter6, MSG_REPLY_LOG_ENTRY, LOG_RESET, 21, 2)
MGC_GETTER(MGCAPI_GetResetEntry_ErrorParameter7, MSG_REPLY_LOG_ENTRY, LOG_RESET, 23, 2)
MGC_GETTER(MGCAPI_GetResetEntry_InjectionSequence, MSG_REPLY_LOG_ENTRY, LOG_RESET, 25, 2)
MGC_GETTER(MGCAPI_GetClockSetEntry_TimeBefore, MSG_REPLY_LOG_ENTRY, LOG_CLOCK_SET, 7, 4)

// The serial number of a device info reply, NUL-terminated: out must hold 17 bytes.
static inline int MGCAPI_GetDeviceInfo_SerialNumber(uint32_t handle, uint64_t messageLength, uint8_t* out) {
    for (int i = 0; i < 16; i++) {
        uint32_t c = 0;
        int result = mgcField(handle, messageLength, MSG_REPLY_DEVICE_INFO, -1, i, 1, &c);
        if (result != MGC_OK) return result;
        out[i] = (uint8_t) c;
    }
    out[16] = 0;
    return MGC_OK;
}

// 1 when the current message is a log entry that passed its CRC check, else 0.
static inline int MGCAPI_GetLogEntry_ValidCRC(uint32_t handle, uint64_t messageLength) {
    return mgcField(handle, messageLength, MSG_REPLY_LOG_ENTRY, -1, 0, 1, 0) == MGC_OK ? 1 : 0;
}

#endif
