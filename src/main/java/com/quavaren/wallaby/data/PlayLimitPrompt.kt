/*
 * Holds the prompt message, sign-up and skip button labels, and whether play is allowed.
 */
package com.quavaren.wallaby.data

internal data class PlayLimitPrompt(
    val message: String,
    val signUpButton: String,
    val skipButton: String,
    val isPlayAllowed: Boolean,
)
