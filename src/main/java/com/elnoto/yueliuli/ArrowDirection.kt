/*
 * Names the two ways to step through a sequence: back or forward.
 */
package com.elnoto.yueliuli

enum class ArrowDirection {
    Previous,
    Next,
}
