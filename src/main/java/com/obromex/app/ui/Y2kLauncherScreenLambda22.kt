package com.obromex.app.ui

import androidx.compose.runtime.Composer
import com.obromex.app.data.AppSettings

/**
 * Captures every argument of one content call so the same values can be replayed with a later
 * Composer. Fields are fixed at construction, so new settings, modal state or callbacks need a new
 * instance.
 */
internal class Y2kLauncherScreenLambda22(
    private val `$symbolsReady`: Boolean,
    private val `$settings`: AppSettings,
    private val `$modal`: LauncherModal,
    private val `$onManageAppHidden`: () -> Unit,
    private val `$onShowSettings`: () -> Unit,
    private val `$onShowGuide`: () -> Unit,
    private val `$onShowAbout`: () -> Unit,
    private val `$onShowThemeEditor`: () -> Unit,
    private val `$onShowWallpaperEditor`: () -> Unit,
    private val `$onShowModeEditor`: () -> Unit,
    private val `$onSettingsChanged`: (AppSettings) -> Unit,
    private val `$onSelectTheme`: () -> Unit,
    private val `$onResetUi`: () -> Unit,
    private val `$onCloseModal`: () -> Unit,
    private val `$onSaveUiModal`: () -> Unit,
    private val `$$dirty`: Int,
    private val `$$dirty1`: Int,
    private val `$changed`: Int
) : (Composer, Int) -> Unit {
    /**
     * Forwards the captured values unchanged, including the dirty and changed bit masks, then
     * appends the composer and force passed in.
     */
    override fun invoke(`$composer`: Composer, `$force`: Int) {
        y2kLauncherScreenContent(
            `$symbolsReady`,
            `$settings`,
            `$modal`,
            `$onManageAppHidden`,
            `$onShowSettings`,
            `$onShowGuide`,
            `$onShowAbout`,
            `$onShowThemeEditor`,
            `$onShowWallpaperEditor`,
            `$onShowModeEditor`,
            `$onSettingsChanged`,
            `$onSelectTheme`,
            `$onResetUi`,
            `$onCloseModal`,
            `$onSaveUiModal`,
            `$$dirty`,
            `$$dirty1`,
            `$changed`,
            `$composer`,
            `$force`
        )
    }
}
