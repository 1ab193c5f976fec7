package com.obromex.app.data

import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * Opens the project's releases page in the user's default browser.
 * Returns false if the page could not be opened.
 */
object UpdateChecker {
    const val RELEASES_URL = "https://updates.example/sonic-the-fighters-recomp/releases"

    fun openReleasesPage(context: Context): Boolean {
        // Any thrown failure, such as no app handling the link, becomes false.
        return runCatching {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(RELEASES_URL))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            true
        }.getOrDefault(false)
    }
}
