package com.prirovan.depo.ui

import androidx.compose.ui.graphics.Color

/**
 * Shared palette. Values are ARGB with an opaque FF alpha byte, and each Soft color is a light
 * tint of its base.
 */
object C {val Bg=Color(0xFFF2F1EC); val Card=Color.White; val Ink=Color(0xFF1C1B19)
    val Mute=Color(0xFF6F6C64); val Line=Color(0xFFE2DFD6); val Teal=Color(0xFF0F4C5C)
    val TealSoft=Color(0xFFDCE9EC); val Amber=Color(0xFFE9A23B); val AmberSoft=Color(0xFFFBEBD2)
    val Red=Color(0xFFB3261E); val RedSoft=Color(0xFFF9DEDC); val Green=Color(0xFF2E7D4F); val GreenSoft=Color(0xFFDDF0E3)}
