/*
 * Shows a full-width login capsule while the user is logged out, and a 1 dp spacer once logged in.
 */
package com.obnetor.xfanmanga.ui.home

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LoginPromptItem(
	isLoggedIn: Boolean,
	onLoginClick: () -> Unit,
) {
	// The capsule is offered only while logged out.
	if (!isLoggedIn) {
		// Tapping only calls onLoginClick. The padding is 12 dp at each side and 8 dp above and
		// below.
		LoginPromptCapsule(
			onClick = onLoginClick,
			modifier = Modifier
				.fillMaxWidth()
				.padding(horizontal = 12.dp, vertical = 8.dp)
		)
	} else {
		Spacer(Modifier.height(1.dp))
	}
}
