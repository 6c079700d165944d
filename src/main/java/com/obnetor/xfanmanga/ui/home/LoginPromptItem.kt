package com.obnetor.xfanmanga.ui.home

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Lazy list item that shows the login capsule only to logged-out users.
 */
internal class LoginPromptItem(
	private val isLoggedIn: Boolean,
	private val onLoginClick: () -> Unit,
) : @Composable LazyItemScope.() -> Unit {
	@Composable
	override fun invoke(thisItem: LazyItemScope) {
		// Login state is captured at construction, so a change needs a new instance.
		if (!isLoggedIn) {
			LoginPromptCapsule(
				onClick = onLoginClick,
				modifier = Modifier
					.fillMaxWidth()
					.padding(horizontal = 12.dp, vertical = 8.dp)
			)
		} else {
			// Logged-in users get a one-dp spacer so the item still emits some content.
			Spacer(Modifier.height(1.dp))
		}
	}
}
