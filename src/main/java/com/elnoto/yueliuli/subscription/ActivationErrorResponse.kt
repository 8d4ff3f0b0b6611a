package com.elnoto.yueliuli.subscription

import kotlinx.serialization.Serializable

/**
 * Error body of a refused activation request.
 */
@Serializable
data class ActivationErrorResponse(
    val message: String,
)
