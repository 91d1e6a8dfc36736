package com.fentalin.client.internal

import com.fentalin.client.model.LogEvent

/**
 * Validates [LogEvent] objects against length and count limits.
 *
 * Validation rules:
 * - eventName: max 100 chars
 * - screenName: max 200 chars
 * - componentName: max 200 chars
 * - objectName: max 200 chars
 * - eventProperties keys: max 50 chars each
 * - eventProperties values: max 500 chars each
 * - eventProperties size: max 25 entries
 */
@Suppress("TooManyFunctions")
internal object EventValidator {

    /**
     * Validation result.
     *
     * @property isValid True when the event passes all validation rules.
     * @property reason  Non-null validation error message when [isValid] is false.
     */
    data class ValidationResult(
        val isValid: Boolean,
        val reason: String? = null,
    ) {
        companion object {
            fun success(): ValidationResult = ValidationResult(isValid = true)

            /**
             * Creates a failure [ValidationResult] with the given [reason].
             */
            fun failure(reason: String): ValidationResult = ValidationResult(isValid = false, reason = reason)
        }
    }

    private const val MAX_EVENT_NAME_LENGTH = 100
    private const val MAX_SCREEN_NAME_LENGTH = 200
    private const val MAX_COMPONENT_NAME_LENGTH = 200
    private const val MAX_OBJECT_NAME_LENGTH = 200
    private const val MAX_PROPERTY_KEY_LENGTH = 50
    private const val MAX_PROPERTY_VALUE_LENGTH = 500
    private const val MAX_PROPERTIES_COUNT = 25

    /**
     * Validates [event] and returns a [ValidationResult].
     *
     * Performs all length and count checks. The first failing check short-circuits
     * and returns immediately.
     *
     * @param event The log event to validate.
     * @return [ValidationResult.success] if all checks pass, or [ValidationResult.failure]
     *   with a descriptive reason string on the first failing check.
     */
    fun validate(event: LogEvent): ValidationResult {
        // run and let are inline, so each return inside them exits validate itself, not just the
        // lambda. That is what stops at the first failing check.
        event.run {
            // Limits are inclusive: a 100-char name passes and 101 fails. length counts UTF-16
            // units, so an emoji counts as 2.
            if (event.eventName.length > MAX_EVENT_NAME_LENGTH) {
                return ValidationResult.failure(
                    "eventName exceeds $MAX_EVENT_NAME_LENGTH chars: ${event.eventName.length}",
                )
            }
            // A null optional name is skipped and never fails validation.
            screenName?.let {
                if (it.length > MAX_SCREEN_NAME_LENGTH) {
                    return ValidationResult.failure("screenName exceeds $MAX_SCREEN_NAME_LENGTH chars: ${it.length}")
                }
            }
            componentName?.let {
                if (it.length > MAX_COMPONENT_NAME_LENGTH) {
                    return ValidationResult.failure(
                        "componentName exceeds $MAX_COMPONENT_NAME_LENGTH chars: ${it.length}",
                    )
                }
            }
            objectName?.let {
                if (it.length > MAX_OBJECT_NAME_LENGTH) {
                    return ValidationResult.failure("objectName exceeds $MAX_OBJECT_NAME_LENGTH chars: ${it.length}")
                }
            }
            // The entry count is checked before any per-entry work, so a map with 26 entries fails
            // here even if all its keys and values fit.
            if (eventProperties.size > MAX_PROPERTIES_COUNT) {
                return ValidationResult.failure(
                    "eventProperties exceeds $MAX_PROPERTIES_COUNT entries: ${eventProperties.size}",
                )
            }
            for ((key, value) in eventProperties) {
                // The key is checked first, so an entry with both a long key and a long value
                // reports the key.
                if (key.length > MAX_PROPERTY_KEY_LENGTH) {
                    return ValidationResult.failure("property key exceeds $MAX_PROPERTY_KEY_LENGTH chars: '$key'")
                }
                // The reason names the key but never includes the value text.
                if (value.length > MAX_PROPERTY_VALUE_LENGTH) {
                    return ValidationResult.failure(
                        "property value exceeds $MAX_PROPERTY_VALUE_LENGTH chars for key '$key'",
                    )
                }
            }
            return ValidationResult.success()
        }
    }
}
