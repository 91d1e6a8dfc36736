package com.fentalin.client

/** 플랫폼 식별자. */
enum class PlatformName {
    /** Android 플랫폼. */
    ANDROID,

    /** iOS 플랫폼. */
    IOS,

    /** Desktop(JVM) 플랫폼. */
    DESKTOP,

    /** Web(Wasm) 플랫폼. */
    WASM,
}
