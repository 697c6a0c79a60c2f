/*
 * Holds one device event decoded from raw numbers and serialises it to JSON. addEvent sets the
 * index and timestamp, maps the numeric type to a name and fills only the fields that type uses,
 * unpacking injection settings from bit fields; toJson then writes only the fields that are set.
 */
package com.nordador.mgc.device;

import com.nordador.mgc.log.MGCDLLogger;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class BetaEvent implements Serializable {

	private static final long serialVersionUID = -3446457691971637496L;

	private static final String TAG = "BetaEvent";
	
	private int index;
	
	private String dose;
	private String depth;
	private String speed;
	
	/**
	 * Boxed types, so null marks a value the event type did not set; toJson relies on this to omit
	 * fields.
	 */
	private Integer errorCode;
	private Integer resetCause;
	
	private String eventType;	// type: injection, error, reset, set clock
	
	private Long datetimeBefore;
	private Long datetime;

	public JSONObject toJson() {
		Map<String, Object> map = new HashMap<String, Object>();
		// The stored index is written plus one, so index 0 appears as 1 in the JSON.
		map.put("index", getIndex() + 1);
		map.put("event_type", getEventType());
		
		if (this.getDose() != null) {
			map.put("dose", this.getDose());
		}
		if (this.getDepth() != null) {
			map.put("depth", this.getDepth());
		}
		if (this.getSpeed() != null) {
			map.put("speed", this.getSpeed());
		}
		if (this.getErrorCode() != null) {
			map.put("error_code", this.getErrorCode());
		}
		if (this.getResetCause() != null) {
			map.put("reset_cause", this.getResetCause());
		}
		if (this.getDatetimeBefore() != null) {
			map.put("datetime_before", this.getDatetimeBefore());
		}
		if (this.getDatetime() != null) {
			map.put("datetime", this.getDatetime());
		}
		
		return new JSONObject(map);
	}
	
	/**
	 * Fields set by an earlier call on the same object are not cleared, so each instance holds one
	 * event. Type 3 stores setClockBeforeDatetime as datetime_before and ignores eventData, and
	 * any negative type or type above 3 becomes "error" with no error code.
	 */
	public void addEvent(int eventIndex, int eventType, long eventDatetime, int eventData, long setClockBeforeDatetime) {
		MGCDLLogger.d(TAG, "addEvent device datetime: " + eventDatetime);

		setIndex(eventIndex);
		
		switch (eventType) {
		case 0:
			setEventType("injection");
			setInjectionData(eventData);
			break;
		case 1:
			setEventType("error");
			setErrorCode(eventData);
			break;
		case 2:
			setEventType("reset");
			setResetCause(eventData);
			break;
		case 3:
			setEventType("set clock");
			setDatetimeBefore(setClockBeforeDatetime);
			break;
		default:
			setEventType("error");
			break;
		}

		setDatetime(eventDatetime);
		
		MGCDLLogger.d(TAG, "New event data: " + toString());
	}
	
	/**
	 * Bits 0-1 give the dose, bits 2-3 the depth and bits 4-5 the speed; higher bits are ignored.
	 * For 0x16: dose 2 gives "0.75", depth (0x16 & 0x0C) >> 2 = 1 gives "12", speed (0x16 & 0x30)
	 * >> 4 = 1 gives "high".
	 */
	private void setInjectionData(int injectionData) {

		int doseEncoding = injectionData & 0x03;
		int depthEncoding = (injectionData & 0x0C) >> 2;
		int speedEncoding = (injectionData & 0x30) >> 4;
		
		// dose
		switch (doseEncoding) {
		case 0:
			setDose("0.25");
			break;
		case 1:
			setDose("0.50");
			break;
		case 2:
			setDose("0.75");
			break;
		case 3:
			setDose("1.00");
			break;
		default:
			setDose("error");
			break;
		}
		
		// depth
		switch (depthEncoding) {
		case 0:
			setDepth("10");
			break;
		case 1:
			setDepth("12");
			break;
		case 2:
			setDepth("8");
			break;
		// Encoding 3 is the only value that reaches this branch.
		default:
			setDepth("error");
			break;
		}

		// speed
		switch (speedEncoding) {
		case 0:
			setSpeed("medium");
			break;
		case 1:
			setSpeed("high");
			break;
		case 2:
			setSpeed("low");
			break;
		// Likewise only encoding 3 ends up here.
		default:
			setSpeed("error");
			break;
		}
		
	}
	
	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public String getDose() {
		return dose;
	}

	public void setDose(String dose) {
		this.dose = dose;
	}

	public String getDepth() {
		return depth;
	}

	public void setDepth(String depth) {
		this.depth = depth;
	}

	public String getSpeed() {
		return speed;
	}

	public void setSpeed(String speed) {
		this.speed = speed;
	}

	public Integer getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public Integer getResetCause() {
		return resetCause;
	}

	public void setResetCause(int resetCause) {
		this.resetCause = resetCause;
	}

	public String getEventType() {
		return eventType;
	}

	public void setEventType(String eventType) {
		this.eventType = eventType;
	}

	public Long getDatetimeBefore() {
		return datetimeBefore;
	}

	public void setDatetimeBefore(long datetime) {
		this.datetimeBefore = datetime;
	}

	public Long getDatetime() {
		return datetime;
	}

	public void setDatetime(long datetime) {
		this.datetime = datetime;
	}

	@Override
	public String toString() {
		return "BetaEvent [index=" + index + ", dose=" + dose + ", depth=" + depth + ", speed=" + speed + 
				", errorCode=" + errorCode + ", resetCause=" + resetCause + 
				", eventType=" + eventType + ", datetimeBefore=" + datetimeBefore + ", datetime=" + datetime + "]";
	}

}
