package com.example.mivanor

/**
 * The Tab's own click: nothing, the tab's column handles the click through TabClickAction.
 */
object TabSelectAction : () -> Unit {
    /**
     * One shared no-op handler serves every Tab; the Column does the work.
     */
    override fun invoke() {
    }
}
