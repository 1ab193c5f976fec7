/*
 * Models the launcher's current dialog, with None meaning no dialog; some variants carry mods
 * entries, import progress or an error message.
 */
package com.obromex.app.ui

import com.obromex.app.data.ImportProgress

sealed interface LauncherModal {
  data object None : LauncherModal

  data object Settings : LauncherModal

  data object Multiplayer : LauncherModal

  data class Mods(val modsPath: String, val entries: List<Pair<String, Boolean>>) : LauncherModal

  data class Importing(val progress: ImportProgress) : LauncherModal

  data object DataRequired : LauncherModal

  data class ImportError(val message: String) : LauncherModal
}
