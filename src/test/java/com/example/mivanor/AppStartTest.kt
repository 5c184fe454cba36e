package com.example.mivanor

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startShowsTopBarJoinFormAndTabs() {
        rule.onNode(hasSetTextAction()).assertIsDisplayed()
        rule.onNodeWithText("开始链接").assertIsDisplayed()
        rule.onNodeWithText("组网管理").assertIsDisplayed()
        rule.onNodeWithContentDescription("链接").assertIsDisplayed()
        rule.onNodeWithContentDescription("设置").assertIsDisplayed()
        rule.onNodeWithContentDescription("输出日志").assertIsDisplayed()
    }
}
