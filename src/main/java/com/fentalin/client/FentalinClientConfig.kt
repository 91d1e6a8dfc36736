package com.fentalin.client

/** 트래킹 SDK 설정. */
data class FentalinClientConfig(
    /** 프로젝트 API Key. `fentalin_`로 시작해야 합니다. */
    val apiKey: String,
    /** 앱 이름. */
    val appName: String,
    /** 실행 환경. */
    val environment: Environment,
    /** 서버 URL. */
    val serverUrl: String = "https://analytics.example",
    /** 앱 버전 이름. */
    val appVersionName: String? = null,
    /** 앱 버전 코드. */
    val appVersionCode: Int? = null,
    /** 플랫폼 이름. */
    val platformName: PlatformName? = null,
    /** 서버 로깅 모드. */
    val serverLoggingMode: LoggingMode = LoggingMode.ALL,
    /** 콘솔 로깅 모드. */
    val consoleLoggingMode: LoggingMode = LoggingMode.DEBUG_ONLY,
    /** 배치 전송 간격(ms). */
    val flushIntervalMs: Long = 30_000L,
    /** 배치당 최대 이벤트 수. */
    val batchSize: Int = 10,
    /** 전송 실패 시 최대 재시도 횟수. */
    val maxRetryCount: Int = 3,
    /** 세션 타임아웃(ms). */
    val sessionTimeoutMs: Long = 30 * 60 * 1000L,
    /** Capture detection 활성화 여부. */
    val captureDetectionEnabled: Boolean = false,
) {
    /** 후행 `/`가 제거된 서버 URL. */
    val normalizedServerUrl: String
        get() = serverUrl.trimEnd('/')

    /**
     * This runs on every construction, including copy(), so an invalid value throws
     * IllegalArgumentException and no instance is created.
     */
    init {
        require(serverUrl.isNotBlank()) { "serverUrl은 비어있을 수 없습니다" }
        require(apiKey.isNotBlank()) { "apiKey는 비어있을 수 없습니다" }
        // The key is only prefix-checked, so a key of exactly "fentalin_" passes.
        require(apiKey.startsWith("fentalin_")) { "apiKey는 'fentalin_'로 시작해야 합니다" }
        require(appName.isNotBlank()) { "appName은 비어있을 수 없습니다" }
        // Null is accepted as unset. A supplied value must be non-blank or positive.
        appVersionName?.let { require(it.isNotBlank()) { "appVersionName은 비어있을 수 없습니다" } }
        appVersionCode?.let { require(it > 0) { "appVersionCode는 0보다 커야 합니다" } }
        // Only the prefix is compared, so any path or trailing slash after these schemes passes.
        require(
            serverUrl.startsWith("https://") ||
                serverUrl.startsWith("http://localhost") ||
                serverUrl.startsWith("http://127.0.0.1") ||
                serverUrl.startsWith("http://10.")
        ) { "serverUrl은 https://로 시작해야 합니다 (로컬 개발용 http://localhost, http://127.0.0.1, http://10.* 허용)" }
        require(flushIntervalMs > 0) { "flushIntervalMs는 0보다 커야 합니다" }
        require(batchSize > 0) { "batchSize는 0보다 커야 합니다" }
        // Zero is allowed here, unlike the other numeric settings.
        require(maxRetryCount >= 0) { "maxRetryCount는 0 이상이어야 합니다" }
        require(sessionTimeoutMs > 0) { "sessionTimeoutMs는 0보다 커야 합니다" }
    }
}
