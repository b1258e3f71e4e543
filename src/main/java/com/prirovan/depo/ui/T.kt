/*
 * Declares shared text presets. Every preset uses the Manrope family, loaded from resources, and
 * takes its color from C. Derived presets copy a base style and override only size or weight, so
 * edits to a base carry over to them.
 */
package com.prirovan.depo.ui

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.prirovan.depo.R

/** Font of every preset (res/font/manrope). */
val manrope = FontFamily(Font(R.font.manrope))

/** Текстовые пресеты. */
object T {
    val title = TextStyle(
        fontFamily = manrope, fontWeight = FontWeight.ExtraBold,
        fontSize = 26.sp, letterSpacing = (-0.4).sp, lineHeight = 30.sp,
        color = C.ink,
    )
    val h = TextStyle(
        fontFamily = manrope, fontWeight = FontWeight.Bold,
        fontSize = 17.sp, lineHeight = 22.sp, color = C.ink,
    )
    val body = TextStyle(
        fontFamily = manrope, fontWeight = FontWeight.Medium,
        fontSize = 15.sp, lineHeight = 21.sp, color = C.ink,
    )
    // Bold variant of body that keeps its 15 sp size, 21 sp line height and ink color.
    val bodyB = body.copy(fontWeight = FontWeight.Bold)
    val small = TextStyle(
        fontFamily = manrope, fontWeight = FontWeight.Medium,
        fontSize = 13.sp, lineHeight = 18.sp, color = C.mute,
    )
    // No lineHeight is set here, so it stays unspecified, and totalSmall inherits that.
    val num = TextStyle(
        fontFamily = manrope, fontWeight = FontWeight.ExtraBold,
        fontSize = 22.sp, color = C.ink,
    )
    /** Small figure on Home's cards. */
    val totalSmall = num.copy(fontSize = 18.sp)
    /** Caption under a figure. */
    val label = small.copy(fontSize = 12.sp)
}
