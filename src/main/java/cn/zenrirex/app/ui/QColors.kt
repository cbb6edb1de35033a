/*
 * Fixed app color palette as opaque ARGB constants (alpha FF), with lighter Soft companions for
 * Primary and Coral and a darker PrimaryDark.
 */
package cn.zenrirex.app.ui

import androidx.compose.ui.graphics.Color

object QColors {
    val Primary = Color(0xFF2F7D62)
    val PrimaryDark = Color(0xFF245F4D)
    val PrimarySoft = Color(0xFFE7F1EC)
    val Paper = Color(0xFFFFFFFF)
    val Background = Color(0xFFF3F6F3)
    val Text = Color(0xFF1C2924)
    val Secondary = Color(0xFF738078)
    val Divider = Color(0xFFE2E8E4)
    val Coral = Color(0xFFE87668)
    val CoralSoft = Color(0xFFFCEFEC)
    val Amber = Color(0xFFD9A441)
    val Blue = Color(0xFF5F88C4)
    val Danger = Color(0xFFB42318)
}
