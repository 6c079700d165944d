/*
 * Three scroll states: no movement, moving up, or moving down.
 */
package com.obnetor.xfanmanga.ui.update

enum class ScrollDirection {
  Idle,
  Up,
  Down,
}
