/*
 * A fixed palette of Compose colors, with a paler Soft partner for each of teal, amber, red and
 * green.
 */
package com.prirovan.depo.ui

import androidx.compose.ui.graphics.Color

/**
 * Each literal is in 0xAARRGGBB form with full alpha.
 */
object C {val bg=Color(0xFFF2F1EC); val card=Color.White; val ink=Color(0xFF1C1B19)
    val mute=Color(0xFF6F6C64); val line=Color(0xFFE2DFD6); val teal=Color(0xFF0F4C5C)
    val tealSoft=Color(0xFFDCE9EC); val amber=Color(0xFFE9A23B); val amberSoft=Color(0xFFFBEBD2)
    val red=Color(0xFFB3261E); val redSoft=Color(0xFFF9DEDC); val green=Color(0xFF2E7D4F); val greenSoft=Color(0xFFDDF0E3)}
