package com.obnetor.xfanmanga.ui.manga

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.InputChip
import androidx.compose.material3.InputChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class TagSectionItemContent(
    private val items: List<Any>,
    private val onTagClick: (String) -> Unit,
) : Function2<LazyItemScope, Int, Unit> {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Every item must be a String; any other element throws here.
        val tag = items[index] as String
        // Keyed on callback and tag, so the click wrapper is rebuilt only when either changes.
        val onClik = remember(onTagClick, tag) {
            TagSectionChipClick(onTagClick, tag)
        }

        InputChip(
            selected = false,
            onClick = onClik,
            label = { TagSectionChipLabel(tag) },
            colors = InputChipDefaults.inputChipColors(
                containerColor = MaterialTheme.colorScheme.surfaceVariant,
            ),
        )
    }
}
