package com.example.mivanor

/**
 * Click on a tab's column: switches to that tab's destination.
 */
class TabClickAction(
    private val activity: MainActivity,
    private val index: Int,
    private val destination: NavDestination
) : () -> Unit {
    /**
     * navController is read at click time, so it uses the instance from the latest composition.
     */
    override fun invoke() {
        activity.pageTo(index, activity.navController, destination.route)
    }
}
