/*
 * Bundles the five DeviceInfo readings into one value of read-only properties; capture queries
 * each getter once, at the moment it is called.
 */
package com.fentalin.client.internal

/**
 * Snapshot of current device information captured at logging time.
 */
public data class DeviceInfoSnapshot(
    val operatingSystem: String,
    val deviceModel: String,
    val systemLanguage: String,
    val timezone: String,
    val screenResolution: String,
) {
    public companion object {
        /**
         * Each call reads DeviceInfo again, so values such as the time zone reflect the host state
         * at that moment.
         */
        public fun capture(): DeviceInfoSnapshot {
            return DeviceInfoSnapshot(
                operatingSystem = DeviceInfo.getOperatingSystem(),
                deviceModel = DeviceInfo.getDeviceModel(),
                systemLanguage = DeviceInfo.getSystemLanguage(),
                timezone = DeviceInfo.getTimezone(),
                screenResolution = DeviceInfo.getScreenResolution(),
            )
        }
    }
}
