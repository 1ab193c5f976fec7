/*
 * Three settings tabs, each with a label string matching its name.
 */
package com.obromex.app.ui

internal enum class SettingsTab(val label: String) {
  VIDEO("VIDEO"),
  CONTROLS("CONTROLS"),
  GENERAL("GENERAL"),
}
