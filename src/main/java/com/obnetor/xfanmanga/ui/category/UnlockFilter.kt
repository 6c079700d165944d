/*
 * Unlock filter choices; unlockParam maps each to a query value or null.
 */
package com.obnetor.xfanmanga.ui.category

enum class UnlockFilter { All, Free, VIP, Locked }
