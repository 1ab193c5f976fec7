/*
 * Lists three button style choices; the entries carry no data.
 */
package com.obromex.app.ui

enum class ArcadeButtonVariant {
  PRIMARY_GOLD,
  SEGA_BLUE,
  SILVER_UTILITY,
}
