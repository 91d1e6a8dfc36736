/*
 * Four execution environments; FentalinClientConfig requires one as its environment value.
 */
package com.fentalin.client

/**
 * 실행 환경.
 */
enum class Environment {
    LOCAL,
    DEVELOPMENT,
    STAGING,
    PRODUCTION,
}
