/*
 * Exception type that carries only a message string and no cause.
 */
package com.elnoto.yueliuli.translation

class TranslationException(message: String) : Exception(message)
