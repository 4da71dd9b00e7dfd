/*
 * Reads the app_name string resource and renders it bold in the theme text color. It has no
 * parameters, so every caller gets the same title.
 */
package com.torreto.app.ui.screens.home

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.torreto.app.R
import com.torreto.app.ui.theme.PullBackColors

/** The top bar title of Home: the app's name. */
@Composable
internal fun AppLogoTitle() {
    Text(stringResource(R.string.app_name), color = PullBackColors.text, fontWeight = FontWeight.Bold)
}
