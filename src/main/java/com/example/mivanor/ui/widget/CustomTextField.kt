/*
 * Renders a single-line-style text input built on BasicTextField, with a custom decoration row of
 * optional leading icon, text area and trailing clear icon. The caller owns the text: the field
 * only shows value and reports edits through onValueChange, so the placeholder and trailing icon
 * switch on whether the caller's value is empty.
 */
package com.example.mivanor.ui.widget

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.mivanor.ui.theme.CustomColor

@Composable
fun CustomTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: (@Composable () -> Unit)? = null,
    leadingIcon: (@Composable () -> Unit)? = null,
    trailingIconOnNotEmpty: (@Composable () -> Unit)? = null,
    trailingIconOnNotEmptyUseDefaultIconAction: (() -> Unit)? = null,

    ) {
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        textStyle = TextStyle(
            color = CustomColor.primaryTextColor,
            fontSize = 16.sp
        ),
        cursorBrush = SolidColor(CustomColor.primaryTextColor),
        decorationBox = { innerTextField ->
            Row(
                modifier = Modifier.padding(8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                // Weights split the row 1:8:1; with no leading icon the text area and trailing box
                // share the width 8:1 instead.
                if (leadingIcon != null) {
                    Box(modifier = Modifier.weight(1f)) {
                        leadingIcon()
                    }
                }
                Box(modifier = Modifier
                    .padding(start = 10.dp, end = 10.dp)
                    .weight(8f)) {
                    // The placeholder sits in the same Box as the editable text and is drawn
                    // beneath it, only while value is empty.
                    if (value.isEmpty()) {
                        if (placeholder != null) {
                            placeholder()
                        } else {
                            Text("请输入", color = Color(0x88000000))
                        }
                    }

                    // innerTextField is always invoked, even while the placeholder shows, because
                    // BasicTextField needs it to accept input.
                    innerTextField()
                }
                // This box keeps its weight even when empty, so the text area does not resize as
                // typing starts.
                Box(modifier = Modifier.weight(1f)) {
                    if (value.isNotEmpty()) {
                        // A supplied trailing icon replaces the default one, and the default-icon
                        // action is then never called.
                        if (trailingIconOnNotEmpty != null) {
                            trailingIconOnNotEmpty()
                        } else {
                            Icon(
                                Icons.Outlined.Close,
                                contentDescription = null,
                                modifier = Modifier.clickable {
                                    // Nothing here changes value; clearing the text, if wanted, is
                                    // left to this callback, and a null callback makes the tap do
                                    // nothing.
                                    trailingIconOnNotEmptyUseDefaultIconAction?.invoke()
                                },
                                tint = Color.White
                            )
                        }
                    }
                }
            }

        }
    )
}
