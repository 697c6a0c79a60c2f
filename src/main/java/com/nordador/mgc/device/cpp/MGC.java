/*
 * Java bindings, through JavaCPP, to the native jniMGComms library: static native methods drive
 * the library and read fields out of device messages, and FunctionPointer subclasses let native
 * code call back into Java. init() registers the built-in callbacks, which map each native device
 * handle to a Device through DeviceMap and pass timer, reset, key setup, cipher and
 * outgoing-message requests to it. The lock callback gives native code one process-wide fair lock,
 * and each registered callback is kept in a static list so it stays reachable. The device added or
 * removed, message received and debug text callbacks are abstract and must be subclassed by the
 * caller.
 */
package com.nordador.mgc.device.cpp;

import com.nordador.mgc.device.Device;
import com.nordador.mgc.device.DeviceMap;
import com.nordador.mgc.log.MGCDLLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.FunctionPointer;
import org.bytedeco.javacpp.Loader;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.Platform;

@Namespace("")
@Platform(library = "jniMGComms", include = {"iMGCAPI.h" , "jMGCII.h"})
public class MGC {

    private static final String TAG = MGC.class.getSimpleName();

    // Loads the native library
    static {
        Loader.load();
    }

    // Reads msgLength bytes one index at a time into a new Java array. The native side must
    // provide at least that many readable bytes, and a msgLength of 0 gives an empty array.
    private static byte[] getBytesFromPointer(BytePointer pointer, int msgLength) {
        byte[] bytes = new byte[msgLength];
        for (int i = 0; i < msgLength; ++i) {
            bytes[i] = pointer.get(i);
        }
        return bytes;
    }

    // Hands one fresh instance of each built-in callback to the matching native Init function,
    // wrapping each in keep so it stays referenced. The add/remove device, message and debug
    // callbacks are not registered here; they go through MGCAPI_RegisterCallbacks and
    // MGCAPI_SetMGCDebugMode.
    public static void init() {
        InitInit(keep(new InitCallback()), keep(new ExitCallback()), keep(new StartStopCallback()), keep(new LockCallback()));
        EncryptionInit(keep(new AES128InitCallback()), keep(new AES128Callback()));
        MessageInit(keep(new SendMsgCallback()));
        TimerInit(keep(new HeartbeatTimerCallback()), keep(new ResponseTimerCallback()));
        ResetInit(keep(new ResetConnectionCallback()));
    }

    // Callbacks handed to the native layer. Held here because JavaCPP references them only weakly,
    // so one nothing else references would stop being called after a garbage collection.
    private static final List<FunctionPointer> CALLBACKS = new ArrayList<>();

    // Returns its argument unchanged so it can wrap a constructor call inline. The list only
    // grows, so each call to init adds another full set of callback objects.
    public static <T extends FunctionPointer> T keep(T callback) {
        CALLBACKS.add(callback);
        return callback;
    }

    // Fair mode makes waiting threads acquire the lock roughly in the order they asked for it. The
    // lock is reentrant, so a thread that already holds it is not blocked by a second request.
    private static final ReentrantLock SYSTEM_LOCK = new ReentrantLock(true);

    // A true argument acquires one hold and a false argument releases one. Each true must be
    // matched by a false on the same thread, because ReentrantLock.unlock throws
    // IllegalMonitorStateException when called by a thread that does not hold the lock.
    public static void lock(boolean lock) {
        // A repeated lock by the thread that already holds it still succeeds and only adds a hold
        // count; the warning just records that it happened.
        if (lock && SYSTEM_LOCK.isHeldByCurrentThread()) {
            MGCDLLogger.w(TAG, (lock ? "Locking" : "Unlocking") + " isLocked: " + SYSTEM_LOCK.isLocked() + " by " + Thread.currentThread().toString() + " already held!");
        }
        if (lock) {
            SYSTEM_LOCK.lock();
        } else {
            SYSTEM_LOCK.unlock();
        }
    }

    // The four callback objects must be subclasses supplied by the caller, and the caller must
    // keep them referenced, for example through keep, for as long as native code may call them.
    public static native int MGCAPI_RegisterCallbacks(
            AddDeviceCallback cb1,
            RemoveDeviceCallback cb2,
            MsgReceivedCallback cb3,
            SpontaneousMsgCallback cb4);

    public static native int MGCAPI_SetMGCDebugMode(
            int debugMode,
            DebugStringCallback callback);
    public static native int MGCAPI_Init();

    public static native int MGCAPI_Start();

    public static native int MGCAPI_Stop();

    public static native int MGCAPI_Exit();

    // Each array is an out parameter, so the native code writes into element 0 of each one-element
    // array. A uint32_t value above Integer.MAX_VALUE shows up in the Java int as a negative
    // number.
    public static native int MGCAPI_GetMGCVersion(
            @Cast("uint32_t*") int[] major,
            @Cast("uint32_t*") int[] minor,
            @Cast("uint32_t*") int[] build);

    // The message getters take a device handle and a message length. The long length has the same
    // width as the uint64_t length that MsgReceivedCallback and SpontaneousMsgCallback receive,
    // and the decoded value is written into outResult[0].
    public static native int MGCAPI_GetNoAcknowledge_MessageID(int deviceHandle, long messageLength, @Cast("uint32_t*") int[] outResult);
    public static native int MGCAPI_GetNoAcknowledge_Cause(int deviceHandle, long messageLength, @Cast("uint32_t*") int[] outResult);

    public static native int MGCAPI_RequestDeviceInfo(int deviceHandle);

    // The serial number is written as raw bytes into the caller's byte array, so the array must be
    // large enough for what the native side writes.
    public static native int MGCAPI_GetDeviceInfo_SerialNumber(int deviceHandle, long messageLength, @Cast("uint8_t*") byte[] outResult);

    public static native int MGCAPI_GetDeviceInfo_DeviceTime(int deviceHandle, long messageLength, @Cast("uint32_t*") long[] outResult);

    public static native int MGCAPI_GetDeviceInfo_BatteryVoltage(int deviceHandle, long messageLength, @Cast("uint32_t*") int[] outResult);

    public static native int MGCAPI_GetDeviceInfo_BatteryCapacity(int deviceHandle, long messageLength, @Cast("uint32_t*") int[] outResult);

    public static native int MGCAPI_GetDeviceInfo_MajorVersion(int deviceHandle, long messageLength, @Cast("uint32_t*") int[] outResult);

    public static native int MGCAPI_GetDeviceInfo_MinorVersion(int deviceHandle, long messageLength, @Cast("uint32_t*") int[] outResult);

    public static native int MGCAPI_GetDeviceInfo_BuildNumber(int deviceHandle, long messageLength, @Cast("uint32_t*") int[] outResult);

    public static native int MGCAPI_GetDeviceInfo_UsedLogEntries(int deviceHandle, long messageLength, @Cast("uint32_t*") int[] outResult);

    public static native int MGCAPI_GetDeviceInfo_TotalLogEntries(int deviceHandle, long messageLength, @Cast("uint32_t*") int[] outResult);

    public static native int MGCAPI_GetDeviceInfo_ProductionTime(int deviceHandle, long messageLength, @Cast("uint32_t*") long[] outResult);

    public static native int MGCAPI_GetDeviceInfo_ChargingState(int deviceHandle, long messageLength, @Cast("uint32_t*") int[] outResult);

    public static native int MGCAPI_RequestLogEntry(int deviceHandle, int logEntry);

    public static native int MGCAPI_GetLogEntry_EntryType(int deviceHandle, long messageLength, @Cast("uint32_t*") int[] outResult);

    public static native int MGCAPI_GetLogEntry_Index(int deviceHandle, long messageLength, @Cast("uint32_t*") int[] outResult);

    // Unlike its neighbours, this getter has no out array; its result is only the int it returns.
    public static native int MGCAPI_GetLogEntry_ValidCRC(int deviceHandle, long messageLength);

    public static native int MGCAPI_GetLogEntry_Timestamp(int deviceHandle, long messageLength, @Cast("uint32_t*") long[] outResult);

    public static native int MGCAPI_GetInjectionEntry_SledgeCurrent1(int deviceHandle, long messageLength, @Cast("uint32_t*") int[] outResult);

    public static native int MGCAPI_GetInjectionEntry_SledgeCurrent2(int deviceHandle, long messageLength, @Cast("uint32_t*") int[] outResult);

    public static native int MGCAPI_GetInjectionEntry_PlungerCurrent1(int deviceHandle, long messageLength, @Cast("uint32_t*") int[] outResult);

    public static native int MGCAPI_GetInjectionEntry_PlungerCurrent2(int deviceHandle, long messageLength, @Cast("uint32_t*") int[] outResult);

    public static native int MGCAPI_GetInjectionEntry_PlungerDistance(int deviceHandle, long messageLength, @Cast("uint32_t*") int[] outResult);

    public static native int MGCAPI_GetInjectionEntry_Time(int deviceHandle, long messageLength, @Cast("uint32_t*") int[] outResult);

    public static native int MGCAPI_GetInjectionEntry_Data(int deviceHandle, long messageLength, @Cast("uint32_t*") int[] outResult);

    public static native int MGCAPI_GetInjectionEntry_TerminationCause(int deviceHandle, long messageLength, @Cast("uint32_t*") int[] outResult);

    public static native int MGCAPI_GetErrorEntry_ErrorCode(int deviceHandle, long messageLength, @Cast("uint32_t*") int[] outResult);

    public static native int MGCAPI_GetErrorEntry_ErrorParameter0(int deviceHandle, long messageLength, @Cast("uint32_t*") int[] outResult);

    public static native int MGCAPI_GetErrorEntry_ErrorParameter1(int deviceHandle, long messageLength, @Cast("uint32_t*") int[] outResult);

    public static native int MGCAPI_GetErrorEntry_ErrorParameter2(int deviceHandle, long messageLength, @Cast("uint32_t*") int[] outResult);

    public static native int MGCAPI_GetErrorEntry_ErrorParameter3(int deviceHandle, long messageLength, @Cast("uint32_t*") int[] outResult);

    public static native int MGCAPI_GetErrorEntry_ErrorParameter4(int deviceHandle, long messageLength, @Cast("uint32_t*") int[] outResult);

    public static native int MGCAPI_GetErrorEntry_ErrorParameter5(int deviceHandle, long messageLength, @Cast("uint32_t*") int[] outResult);

    public static native int MGCAPI_GetResetEntry_ErrorCode(int deviceHandle, long messageLength, @Cast("uint32_t*") int[] outResult);

    public static native int MGCAPI_GetResetEntry_ErrorParameter0(int deviceHandle, long messageLength, @Cast("uint32_t*") int[] outResult);

    public static native int MGCAPI_GetResetEntry_ErrorParameter1(int deviceHandle, long messageLength, @Cast("uint32_t*") int[] outResult);

    public static native int MGCAPI_GetResetEntry_ErrorParameter2(int deviceHandle, long messageLength, @Cast("uint32_t*") int[] outResult);

    public static native int MGCAPI_GetResetEntry_ErrorParameter3(int deviceHandle, long messageLength, @Cast("uint32_t*") int[] outResult);

    public static native int MGCAPI_GetResetEntry_ErrorParameter4(int deviceHandle, long messageLength, @Cast("uint32_t*") int[] outResult);

    public static native int MGCAPI_GetResetEntry_ErrorParameter5(int deviceHandle, long messageLength, @Cast("uint32_t*") int[] outResult);

    public static native int MGCAPI_GetResetEntry_ErrorParameter6(int deviceHandle, long messageLength, @Cast("uint32_t*") int[] outResult);

    public static native int MGCAPI_GetResetEntry_ErrorParameter7(int deviceHandle, long messageLength, @Cast("uint32_t*") int[] outResult);

    public static native int MGCAPI_GetResetEntry_InjectionSequence(int deviceHandle, long messageLength, @Cast("uint32_t*") int[] outResult);

    public static native int MGCAPI_GetClockSetEntry_TimeBefore(int deviceHandle, long messageLength, @Cast("uint32_t*") long[] outResult);

    public static native int MGCAPI_GetAcknowledge_MessageID(int deviceHandle, long messageLength, @Cast("uint32_t*") int[] outResult);

    // The time is passed as a 64-bit value, unlike the uint32_t time fields that the getters
    // return.
    public static native int MGCAPI_SetDeviceTime(int deviceHandle, long utcTime);

    // Called once by init() with the built-in lifecycle and lock callbacks.
    public static native void InitInit(
            InitCallback cb1,
            ExitCallback cb2,
            StartStopCallback cb3,
            LockCallback cb4);

    public static native void ResetInit(ResetConnectionCallback cb1);
    // The handle given here should be a key returned by DeviceMap.addDevice, because every
    // built-in callback finds its Device with DeviceMap.findByUID(deviceHandle) and otherwise only
    // logs a warning.
    public static native void AddDevice(int deviceHandle, int deviceType, @Cast("uint8_t*") String deviceName);
    public static native void RemoveDevice(int deviceHandle);
    // The length is cast to uint16_t on the native side, so values above 65535 wrap: a length of
    // 70000 arrives as 70000 − 65536 = 4464.
    public static native void ParseMessage(int deviceHandle, @Cast("uint8_t*") BytePointer message, @Cast("uint16_t") int messageLength);
    public static native void MessageInit(SendMsgCallback cb1);
    public static native void TimerInit(HeartbeatTimerCallback cb1, ResponseTimerCallback cb2);
    public static native void EncryptionInit(
            AES128InitCallback cb1,
            AES128Callback cb2);
    public static native void HeartBeat(int deviceHandle);
    public static native void ResponseTimeout(int deviceHandle);


    //---------------------------------------
    //  callbacks
    //---------------------------------------

    public static class HeartbeatTimerCallback extends FunctionPointer {
        static {
            // Loading the native library in the static block makes sure the JavaCPP glue for this
            // class exists before the constructor calls allocate.
            Loader.load();
        }

        public HeartbeatTimerCallback() {
            // allocate builds the native function pointer that forwards each native call to this
            // object's call method.
            allocate();
        }

        private native void allocate();

        /**
         * This runs on whichever thread native code uses to call it. An unknown handle, such as
         * one already removed from DeviceMap, is only logged, and no timer is touched.
         */
        public void call(
                @Cast("uint32_t") int deviceHandle,
                boolean start) {
            MGCDLLogger.d(TAG, (start ? "Starting" : "Stopping") + " heartbeat timer for device with deviceHandle " + deviceHandle);
            Device device = DeviceMap.getInstance().findByUID(deviceHandle);
            if (null != device) {
                if (start) {
                    device.startHeartbeatTimer();
                } else {
                    device.stopHeartbeatTimer();
                }
            } else {
                MGCDLLogger.w(TAG, HeartbeatTimerCallback.class.getSimpleName() + " Device with deviceHandle " + deviceHandle + " does not exist !");
            }
        }

    }

    // Same lookup pattern as the heartbeat callback, but it starts or stops the device's response
    // timeout instead.
    public static class ResponseTimerCallback extends FunctionPointer {
        static {
            Loader.load();
        }

        public ResponseTimerCallback() {
            allocate();
        }

        private native void allocate();

        public void call(
                @Cast("uint32_t") int deviceHandle,
                boolean start) {
            MGCDLLogger.d(TAG, (start ? "Starting" : "Stopping") + " response timer for device with deviceHandle " + deviceHandle);
            Device device = DeviceMap.getInstance().findByUID(deviceHandle);
            if (null != device) {
                if (start) {
                    device.startResponseTimeout();
                } else {
                    device.stopResponseTimeout();
                }
            } else {
                MGCDLLogger.w(TAG, ResponseTimerCallback.class.getSimpleName() + " Device with deviceHandle " + deviceHandle + " does not exist !");
            }
        }

    }

    // Asks the device found for the handle to reset its connection, passing a fixed source label
    // for its own use.
    public static class ResetConnectionCallback extends FunctionPointer {
        static {
            Loader.load();
        }

        public ResetConnectionCallback() {
            allocate();
        }

        private native void allocate();

        public void call(@Cast("uint32_t") int deviceHandle) {
            MGCDLLogger.d(TAG, "Resetting connection for device with deviceHandle " + deviceHandle);
            Device device = DeviceMap.getInstance().findByUID(deviceHandle);
            if (null != device) {
                device.resetConnection("MGC.ResetConnectionCallback");
            } else {
                MGCDLLogger.w(TAG, ResetConnectionCallback.class.getSimpleName() + " Device with deviceHandle " + deviceHandle + " does not exist !");
            }
        }

    }

    // Lets native code run AES-128 through the Device's own cipher: input bytes are copied out of
    // native memory, processed into a same-sized Java array, and copied back into the native
    // output buffer.
    public static class AES128Callback extends FunctionPointer {
        static {
            Loader.load();
        }

        public AES128Callback() {
            allocate();
        }

        private native void allocate();

        /**
         * The encrypt flag selects between device.aes128Encryption and device.aes128Decryption. If
         * either one throws, the exception is logged and put is never reached, so the native
         * output buffer keeps whatever it held before.
         */
        public void call(@Cast("uint32_t") int deviceHandle, @Cast("uint32_t") int messageLength, @Cast("uint8_t*") BytePointer inputPointer, @Cast("uint8_t*") BytePointer outputPointer, boolean encrypt) {
            Device device = DeviceMap.getInstance().findByUID(deviceHandle);
            if (null != device) {
                byte[] input = getBytesFromPointer(inputPointer, messageLength);
                try {
                    byte[] output = new byte[messageLength];
                    // A raw native pointer carries no size, so capacity is set to messageLength
                    // and position to 0 so that put writes the output array starting at the
                    // buffer's first byte.
                    outputPointer.capacity(messageLength);
                    outputPointer.position(0);
                    if (encrypt) {
                        device.aes128Encryption(input, output);
                        outputPointer.put(output);
                    } else {
                        device.aes128Decryption(input, output);
                        outputPointer.put(output);
                    }
                } catch (Exception e) {
                    MGCDLLogger.e(TAG, "Error encrypting bytes. Error: " + e.getMessage(), e);
                }

            } else {
                MGCDLLogger.w(TAG, AES128Callback.class.getSimpleName() + " Device with deviceHandle " + deviceHandle + " does not exist !");
            }
        }
    }

    // Sets up the device's encryption or decryption state with a key read from native memory.
    public static class AES128InitCallback extends FunctionPointer {
        static {
            Loader.load();
        }

        public AES128InitCallback() {
            allocate();
        }

        private native void allocate();

        public void call(@Cast("uint32_t") int deviceHandle, @Cast("uint8_t*") BytePointer keyPointer, boolean encrypt) {
            Device device = DeviceMap.getInstance().findByUID(deviceHandle);
            if (null != device) {
                // The key is always read as exactly 16 bytes, the 128-bit AES key size, so the
                // native buffer must hold at least that many.
                byte[] key = getBytesFromPointer(keyPointer, 16);
                if (encrypt) {
                    device.aes128EncryptionInit(key);
                } else {
                    device.aes128DecryptionInit(key);
                }
            } else {
                MGCDLLogger.w(TAG, AES128InitCallback.class.getSimpleName() + " Device with deviceHandle " + deviceHandle + " does not exist !");
            }
        }
    }

    // Outgoing messages built by native code are copied into a Java array and handed to the Device
    // to transmit.
    public static class SendMsgCallback extends FunctionPointer {
        static {
            Loader.load();
        }

        public SendMsgCallback() {
            allocate();
        }

        private native void allocate();

        public void call(@Cast("uint32_t") int deviceHandle, @Cast("uint8_t*") BytePointer messagePointer, @Cast("uint32_t") int msgLength) {
            Device device = DeviceMap.getInstance().findByUID(deviceHandle);
            if (null != device) {

                // Synchronizing on the device makes concurrent sends to the same device run one
                // after another, though only against other code that also synchronizes on that
                // Device object.
                synchronized (device) {
                    byte[] message = getBytesFromPointer(messagePointer, msgLength);
                    MGCDLLogger.d(TAG, "Sending message to device with deviceHandle " + deviceHandle);
                    device.sendMessage(message, msgLength);
                    MGCDLLogger.d(TAG, "Message sent to device with deviceHandle " + deviceHandle);
                }

            } else {
                MGCDLLogger.w(TAG, SendMsgCallback.class.getSimpleName() + " Device with deviceHandle " + deviceHandle + " does not exist !");
            }
        }
    }

    // The caller supplies the body of call; an instance is passed to MGCAPI_SetMGCDebugMode
    // together with the debug mode.
    public static abstract class DebugStringCallback extends FunctionPointer {
        static {
            Loader.load();
        }

        protected DebugStringCallback() {
            allocate();
        }

        private native void allocate();

        public abstract void call(@Cast("uint8_t*") String message);
    }



    // Abstract so the caller decides what happens when native code drops a handle; it is
    // registered through MGCAPI_RegisterCallbacks, not by init.
    public static abstract class RemoveDeviceCallback extends FunctionPointer {
        static {
            Loader.load();
        }

        protected RemoveDeviceCallback() {
            allocate();
        }

        private native void allocate();

        public abstract void call(@Cast("uint32_t") int deviceHandle);
    }

    // Receives a handle with its device type and name when native code reports a new device; the
    // subclass is supplied to MGCAPI_RegisterCallbacks.
    public static abstract class AddDeviceCallback extends FunctionPointer {
        static {
            Loader.load();
        }

        protected AddDeviceCallback() {
            allocate();
        }

        private native void allocate();

        public abstract void call(@Cast("uint32_t") int deviceHandle, @Cast("uint32_t") int deviceType, @Cast("uint8_t*") String deviceName);
    }


    // Registered by init, but call is empty, so native init notifications are accepted and
    // ignored.
    public static class InitCallback extends FunctionPointer {

        static {
            Loader.load();
        }

        public InitCallback() {
            allocate();
        }

        private native void allocate();

        public void call() {
        }

    }

    // Like InitCallback, registered by init with an empty call, so exit notifications have no
    // effect on the Java side.
    public static class ExitCallback extends FunctionPointer {

        static {
            Loader.load();
        }

        public ExitCallback() {
            allocate();
        }

        private native void allocate();

        public void call() {}

    }

    // The start/stop flag from native code is accepted and ignored.
    public static class StartStopCallback extends FunctionPointer {

        static {
            Loader.load();
        }

        public StartStopCallback() {
            allocate();
        }

        private native void allocate();

        public void call(boolean start) {}

    }

    // Forwards native lock requests to MGC.lock, so native code must issue each unlock on the same
    // thread that took the lock.
    public static class LockCallback extends FunctionPointer {

        static {
            Loader.load();
        }

        public LockCallback() {
            allocate();
        }

        private native void allocate();

        public void call(boolean lock) {
            MGC.lock(lock);
        }
    }

    // Receives the handle, length and message id of a message the device sent on its own; the
    // length is the same kind of value the MGCAPI getters take.
    public static abstract class SpontaneousMsgCallback extends FunctionPointer {

        static {
            Loader.load();
        }

        protected SpontaneousMsgCallback() {
            allocate();
        }

        private native void allocate();

        public abstract void call(@Cast("uint32_t") int deviceHandle, @Cast("uint64_t") long messageLength, @Cast("uint32_t") int messageId);
    }


    // Receives the handle, length and id of a received message, which the subclass can pass on to
    // the matching MGCAPI getters to read its fields.
    public static abstract class MsgReceivedCallback extends FunctionPointer {

        static {
            Loader.load();
        }

        protected MsgReceivedCallback() {
            allocate();
        }

        private native void allocate();

        public abstract void call(@Cast("uint32_t") int deviceHandle, @Cast("uint64_t") long messageLength, @Cast("uint32_t") int messageId);
    }

}
