/*
 * Describes the desktop host from JVM system properties, the default locale and time zone, and the
 * AWT screen size. Each getter returns a fallback string when a value is missing or cannot be
 * read. The app version fields start null and are filled by initializeVersion; until that runs,
 * the version getters return fixed defaults.
 */
package com.fentalin.client.internal

import java.awt.Toolkit
import java.util.Locale
import java.util.TimeZone

/**
 * Desktop-specific device information provider.
 *
 * Collects device metadata from system properties (os.name, os.arch, etc.)
 * for desktop JVM applications.
 */
public object DeviceInfo {

    internal var appVersionName: String? = null
    internal var appVersionCode: String? = null

    public fun getOperatingSystem(): String {
        val name = System.getProperty("os.name") ?: "Unknown"
        val version = System.getProperty("os.version") ?: ""
        // trim removes the trailing space left when os.version is absent, so "Linux " becomes
        // "Linux".
        return "$name $version".trim()
    }

    public fun getDeviceModel(): String {
        val arch = System.getProperty("os.arch") ?: "unknown"
        val osName = System.getProperty("os.name") ?: "Desktop"
        return "$osName ($arch)"
    }

    public fun getSystemLanguage(): String {
        return Locale.getDefault().language
    }

    public fun getTimezone(): String {
        return TimeZone.getDefault().id
    }

    public fun getScreenResolution(): String {
        return try {
            // Toolkit can throw, for example in a headless JVM; any exception yields "unknown".
            val screenSize = Toolkit.getDefaultToolkit().screenSize
            "${screenSize.width}x${screenSize.height}"
        } catch (e: Exception) {
            "unknown"
        }
    }

    public fun getAppVersionName(): String = appVersionName ?: "unknown"

    public fun getAppVersionCode(): String = appVersionCode ?: "0"

    public fun getPlatformName(): String = "DESKTOP"

    public fun initializeVersion(versionName: String, versionCode: String) {
        appVersionName = versionName
        appVersionCode = versionCode
    }
}
