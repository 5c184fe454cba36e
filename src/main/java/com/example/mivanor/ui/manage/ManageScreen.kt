/*
 * Lists the view model's peer entities as DetailPanel cards in a lazy column. list.value is read
 * during composition, so assigning a new list redraws the column.
 */
package com.example.mivanor.ui.manage

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.example.mivanor.ui.MainViewModel
import com.example.mivanor.ui.widget.DetailPanel

/**
 * One card per peer of the last peer-loop pass.
 */
@Composable
fun ManageScreen(viewModel: MainViewModel) {
    LazyColumn(
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(13.dp)
    ) {
        // No key is given, so the items are keyed by their position.
        items(viewModel.list.value) { entity ->
            DetailPanel(entity)
        }
    }
}
