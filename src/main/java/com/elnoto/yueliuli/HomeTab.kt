/*
 * Names three home tabs; their ordinals follow this declaration order.
 */
package com.elnoto.yueliuli

enum class HomeTab {
    Study,
    Translation,
    Profile,
}
