/*
 * A compact interface-language switch for headers: a text button showing the current language's
 * flag and code, which opens a menu of the interface languages. Picking one closes the menu and
 * reports the language; the caller stores it and passes it back as selectedLanguage.
 */
package com.peldanor.sponic.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import com.peldanor.sponic.model.Language

/**
 * The menu lists Language.UI_LOCALES in their display order, each as its flag and its own name,
 * and the current one is drawn bold.
 */
@Composable
fun HeaderLanguagePicker(
    selectedLanguage: Language,
    onSelectLanguage: (Language) -> Unit,
) {
    var open by remember { mutableStateOf(false) }
    Box {
        TextButton(
            onClick = { open = true },
            modifier = Modifier.testTag("header.language"),
        ) {
            Text("${Language.flag(selectedLanguage.code)} ${selectedLanguage.code.uppercase()}")
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            Language.UI_LOCALES.forEach { language ->
                DropdownMenuItem(
                    text = {
                        Text(
                            text = "${Language.flag(language.code)} ${language.name}",
                            fontWeight = if (language.code == selectedLanguage.code) FontWeight.Bold else null,
                        )
                    },
                    onClick = {
                        open = false
                        onSelectLanguage(language)
                    },
                    modifier = Modifier.testTag("header.language.${language.code}"),
                )
            }
        }
    }
}
