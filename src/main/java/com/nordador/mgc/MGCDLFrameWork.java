/*
 * Links the native MGC engine, reached through JavaCPP, with Bluetooth device detection. start()
 * brings up the native side first (init, debug logging, start) and only then starts BLEDetection,
 * while stop() shuts them down in the reverse order. As DeviceConnectedCallback and DeviceCallback
 * it turns per-device events, keyed by uid and resolved through DeviceMap, into native calls: a
 * connection adds the device, a disconnection tears it down and removes it, and received bytes,
 * heartbeats and response timeouts go to the matching native call.
 */
package com.nordador.mgc;

import android.content.Context;

import com.nordador.mgc.callbacks.DeviceCallback;
import com.nordador.mgc.callbacks.DeviceConnectedCallback;
import com.nordador.mgc.device.BLEDetection;
import com.nordador.mgc.device.Device;
import com.nordador.mgc.device.DeviceMap;
import com.nordador.mgc.device.cpp.MGC;
import com.nordador.mgc.log.MGCDLLogger;
import com.nordador.mgc.utils.ThreadUtils;

import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.annotation.Cast;

public class MGCDLFrameWork implements DeviceConnectedCallback, DeviceCallback{

	private static final String TAG = "MGCDLFrameWork";
	private static MGCDLFrameWork framework;
	private Context context; 
	
	static {
		System.setProperty("org.bytedeco.javacpp.maxbytes", "0");
		System.setProperty("org.bytedeco.javacpp.maxphysicalbytes", "0");
	}
	
	private MGCDLFrameWork(){
		
	}
	
	/**
	 * The first call also initialises ThreadUtils with the main looper; the context from that
	 * first call is kept and later ones are ignored.
	 */
	public static synchronized MGCDLFrameWork getInstance(Context parrent){
		if (framework == null) {
			ThreadUtils.init(parrent.getMainLooper());

			framework = new MGCDLFrameWork();
			framework.context = parrent;
		}
		return framework;
	}
	
	public void start(){
		MGCDLLogger.i(TAG, "Initializing MGCFrameWork..");
		MGC.init();
		
		MGCDLLogger.i(TAG, "Initializing MGC..");
		MGC.MGCAPI_Init();
		MGC.MGCAPI_SetMGCDebugMode(5, MGC.keep(new MGC.DebugStringCallback() {
			
			@Override
			public void call(@Cast("uint8_t*") String string) {
				MGCDLLogger.d("MGC_DEBUG", string);
			}
		}));
		
		
		MGCDLLogger.i(TAG, "Starting MGC..");
		MGC.MGCAPI_Start();
		
		MGCDLLogger.i(TAG, "Starting device detection..");
		BLEDetection scan = BLEDetection.getInstance(context);
		scan.start();
	}
	
	public void stop(){
		MGCDLLogger.i(TAG, "Stopping device detection..");
		BLEDetection scan = BLEDetection.getInstance(context);
		scan.stop();
		MGCDLLogger.i(TAG, "Stopping MGC..");
		MGC.MGCAPI_Stop();
		MGCDLLogger.i(TAG, "Exit MGC..");
		MGC.MGCAPI_Exit();
	}

	@Override
	public void deviceConnected(int uid) {
		MGCDLLogger.d(TAG, "deviceConnected(" + uid + ")");
		// Exceptions are caught and logged so a failed lookup or native call never propagates back
		// to whatever reported the connection.
		try {
			Device device = DeviceMap.getInstance().findByUID(uid);
			if (device != null) {
				MGCDLLogger.d(TAG, device.toString() +  " Adding device to MGC");
				MGC.AddDevice(uid, 17, device.getSerialNumber());
			} else {
				MGCDLLogger.w(TAG, "deviceConnected() No device for: " + uid);
			}
		} catch (Exception e) {
			MGCDLLogger.e(TAG, "Error calling connect framework", e);
		}
	}

	@Override
	public void deviceDisconnected(int uid) {
		MGCDLLogger.d(TAG, "deviceDisconnected(" + uid + ")");
		try {
			Device device = DeviceMap.getInstance().findByUID(uid);
			// An unknown uid is only logged; otherwise the device's timers and link are stopped
			// before MGC.RemoveDevice, and terminate() runs last.
			if (device != null) {
				device.stopHeartbeatTimer();
				device.stopResponseTimeout();
				device.disconnect("MGCDLFrameWork.deviceDisconnected (as DeviceConnectedCallback)");
				MGCDLLogger.d(TAG, device.toString() + " Removing device from MGC");
				MGC.RemoveDevice(uid);
				device.terminate();
			} else {
				MGCDLLogger.w(TAG, "deviceDisconnected() No device for: " + uid);
			}
		} catch (Exception e) {
			MGCDLLogger.e(TAG, "Error calling disconnect framework", e);
		}
	}

	@Override
	public void dataReceived(int uid, byte[] data, int len) {
		// len goes to the parser separately, so it reads that many bytes rather than relying on
		// the array's length.
		MGC.ParseMessage(uid, new BytePointer(data), len);
	}

	@Override
	public void heartbeat(int uid) {
		MGCDLLogger.d(TAG, "Heartbeat " + uid);
		MGC.HeartBeat(uid);
	}

	@Override
	public void responseTimeout(int uid) {
		MGC.ResponseTimeout(uid);
	}
}
