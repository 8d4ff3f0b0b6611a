/*
 * The four progress states a node on the basics path can show.
 */
package com.elnoto.yueliuli

enum class BasicsNodeStatus { Locked, Available, InProgress, Completed }
