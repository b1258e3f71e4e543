/*
 * Draws the show/hide eye icon for a password field: when show is true it uses the crossed-out
 * icon with the "Gizle" description, otherwise the open eye with "Göster".
 */
package com.prirovan.depo.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material.icons.rounded.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
fun PasswordVisibilityIcon(show: Boolean) {
    Icon(
        if (show) Icons.Rounded.VisibilityOff else Icons.Rounded.Visibility,
        if (show) "Gizle" else "Göster",
        tint = C.mute,
    )
}
