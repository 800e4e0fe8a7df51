/*
 * Draws the ideas search box as a single-line outlined text field whose text is the caller's query
 * and whose edits go straight back through the change callback. The class is a composable function
 * taking a Modifier, so a caller can place it wherever a `(Modifier) -> Unit` slot is expected.
 * Its trailing area holds up to three controls: an optional favorites toggle, either a clear
 * button or a plain search icon, and a filters toggle. Query and favorites state belong to the
 * caller and change only through callbacks, while `filtersOpen` is shared state that this field
 * flips directly.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import com.peldanor.sponic.ui.components.hideKeyboard

/**
 * All inputs are read-only values captured at construction, so a changed query or favorites state
 * shows only once the caller passes the new values in again; `filtersOpen` is the one value this
 * class writes.
 */
private class IdeasToolbarSearchField(
    private val searchFocusManager: FocusManager,
    private val searchKeyboardController: SoftwareKeyboardController?,
    private val ideaQuery: String,
    private val onIdeaQueryChange: (String) -> Unit,
    private val copyStrings: Map<String, String>,
    private val copyKeyPrefix: String,
    private val wideToolbar: Boolean,
    private val favoritesFilter: IdeaFavoritesFilter.State,
    private val onFavoritesChange: (Boolean) -> Unit,
    private val onClearIdeaQuery: () -> Unit,
    private val favoritesOnlyLabel: String,
    private val filtersOpen: MutableState<Boolean>
) : @Composable (Modifier) -> Unit {
    @Composable
    override fun invoke(fieldModifier: Modifier) {
                            // Pressing Done only hides the keyboard and submits nothing, since the
                            // query is already sent upward on every keystroke through
                            // `onValueChange`.
                            OutlinedTextField(
                                value = ideaQuery,
                                onValueChange = onIdeaQueryChange,
                                modifier = fieldModifier,
                                placeholder = {
                                    IdeasToolbarSearchPlaceholder(
                                        copyStrings = copyStrings,
                                        copyKeyPrefix = copyKeyPrefix
                                    )
                                },
                                trailingIcon = {
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        // The favorites toggle appears inside the field only when
                                        // the toolbar is not wide.
                                        if (!wideToolbar) {
                                            // The click sends the opposite of the current state,
                                            // so an active filter produces
                                            // `onFavoritesChange(false)`; while `isEnabled` is
                                            // false the button ignores clicks.
                                            IconButton(
                                                onClick = {
                                                    onFavoritesChange(!favoritesFilter.isActive)
                                                },
                                                enabled = favoritesFilter.isEnabled,
                                                modifier = Modifier.semantics {
                                                    // Marking the button selected when the filter is
                                                    // active lets accessibility services announce it as
                                                    // a toggle that is on.
                                                    selected = favoritesFilter.isActive
                                                }
                                            ) {
                                                FavoritesOnlyIconContent(
                                                    state = favoritesFilter,
                                                    contentDescription = favoritesOnlyLabel
                                                )
                                            }
                                        }
                                        // A non-empty query shows a clear button and an empty one
                                        // shows the search icon, so the two never appear together.
                                        if (ideaQuery.isNotEmpty()) {
                                            // The keyboard is hidden and focus cleared before the
                                            // query is cleared, so the field does not stay focused
                                            // with the keyboard open after the text disappears.
                                            IconButton(
                                                onClick = {
                                                    hideKeyboard(searchFocusManager, searchKeyboardController)
                                                    onClearIdeaQuery()
                                                }
                                            ) {
                                                ClearSearchIconContent(
                                                    copyStrings = copyStrings,
                                                    copyKeyPrefix = copyKeyPrefix
                                                )
                                            }
                                        } else {
                                            // This icon has a null content description and no
                                            // click handler, so it is only decorative and
                                            // accessibility services skip it.
                                            Icon(
                                                imageVector = Icons.Filled.Search,
                                                contentDescription = null,
                                                tint = MaterialTheme.colorScheme.onSurfaceVariant
                                            )
                                        }
                                        // Toggles the filters panel
                                        IconButton(
                                            onClick = { filtersOpen.value = !filtersOpen.value },
                                            modifier = Modifier.semantics {
                                                // Reading `filtersOpen.value` here keeps the
                                                // selected state in step with the panel, so it
                                                // reports selected while the filters are open.
                                                selected = filtersOpen.value
                                            }
                                        ) {
                                            // The MutableState itself is passed rather than its
                                            // value, so the icon can read the current open state
                                            // when it draws.
                                            FiltersIconContent(
                                                copyStrings = copyStrings,
                                                filtersOpen = filtersOpen
                                            )
                                        }
                                    }
                                },
                                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                                keyboardActions = KeyboardActions(
                                    onDone = {
                                        hideKeyboard(searchFocusManager, searchKeyboardController)
                                    }
                                ),
                                singleLine = true
                            )
    }
}

/** The search field's placeholder. */
@Composable
private fun IdeasToolbarSearchPlaceholder(copyStrings: Map<String, String>, copyKeyPrefix: String) {
    androidx.compose.material3.Text(
        com.peldanor.sponic.model.copyText(copyStrings, "$copyKeyPrefix.search_placeholder", fallback = "Search ideas"),
    )
}

/** The favorites-only heart: filled while the filter is on. */
@Composable
private fun FavoritesOnlyIconContent(state: IdeaFavoritesFilter.State, contentDescription: String) {
    Icon(
        imageVector = if (state.isActive) Icons.Filled.Favorite else Icons.Outlined.FavoriteBorder,
        contentDescription = contentDescription,
        tint = if (state.isActive) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/** The clear-search cross. */
@Composable
private fun ClearSearchIconContent(copyStrings: Map<String, String>, copyKeyPrefix: String) {
    Icon(
        imageVector = Icons.Filled.Close,
        contentDescription = com.peldanor.sponic.model.copyText(copyStrings, "$copyKeyPrefix.clear_search", fallback = "Clear search"),
    )
}

/** The filters toggle, tinted while the filters panel is open. */
@Composable
private fun FiltersIconContent(copyStrings: Map<String, String>, filtersOpen: MutableState<Boolean>) {
    Icon(
        imageVector = Icons.Filled.Tune,
        contentDescription = com.peldanor.sponic.model.copyText(copyStrings, "mobile.invitations.ideas.filters", fallback = "Filters"),
        tint = if (filtersOpen.value) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
    )
}
