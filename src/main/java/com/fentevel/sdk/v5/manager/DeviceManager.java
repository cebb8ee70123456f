/*
 * Keeps one process-wide in-memory device list and finds devices by MAC or cloud ID with linear
 * scans that return the first match.
 */
package com.fentevel.sdk.v5.manager;

import com.fentevel.sdk.core.utils.Utils;
import com.fentevel.sdk.v5.model.GWDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * 设备列表缓存管理器。
 */
public class DeviceManager {

	/**
	 * Lookups iterate this list without a null check, so setDeviceList needs a non-null list; it
	 * stores the reference it is given, and getDeviceList returns that same reference.
	 */
	private List<GWDevice> deviceList = new ArrayList<>();

	public List<GWDevice> getDeviceList() {
		return deviceList;
	}

	public void setDeviceList(List<GWDevice> mDeviceList) {
		this.deviceList = mDeviceList;
	}

	/**
	 * Get device by MAC address
	 *
	 * @param mac MAC address of the device
	 * @return Device information
	 */
	public GWDevice getDeviceByMac(String mac) {
		final String normalizedMac = Utils.normalizeMac(mac);
		// An empty normalized MAC returns null instead of matching devices whose MAC also
		// normalizes to empty.
		if (normalizedMac.isEmpty()) {
			return null;
		}
		for (int i = 0; i < deviceList.size(); i++) {
			GWDevice device = deviceList.get(i);
			if (device != null && normalizedMac.equals(Utils.normalizeMac(device.getMac()))) {
				return device;
			}
		}
		return null;
	}
	
	/**
	 * Get device by deviceId
	 *
	 * @param deviceId Cloud device ID
	 * @return Device information
	 */
	public GWDevice getDeviceByDeviceId(String deviceId) {
		if (deviceId == null) {
			return null;
		}
		for (int i = 0; i < deviceList.size(); i++) {
			if (deviceList.get(i) != null && deviceId.equals(deviceList.get(i).getDeviceId())) {
				return deviceList.get(i);
			}
		}
		return null;
	}

	// ================= Singleton Pattern =================

	private DeviceManager() {

	}

	/**
	 * The holder defers creating the instance until getInstance is first called, and JVM class
	 * initialization runs that creation once.
	 */
	private static class Holder {
		private static final DeviceManager INSTANCE = new DeviceManager();
	}

	public static DeviceManager getInstance() {
		return Holder.INSTANCE;
	}
}
