/*
 * Declares the contract for recording named events with string parameters and startup.
 */
package com.elnoto.yueliuli.analytics

interface Analytics {
    fun track(name: String, parameters: Map<String, String> = emptyMap())

    fun reportStartup()
}
