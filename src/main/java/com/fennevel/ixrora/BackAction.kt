/*
 * Back handler that pops the fragment manager's back stack at the "root" route and the navigation
 * controller's back stack on any other route.
 */
package com.fennevel.ixrora

import androidx.navigation.NavHostController

private class BackAction(
        private val route: String,
        private val fragment: IndexHeatmapFragment,
        private val navController: NavHostController
) : () -> Unit {

    override fun invoke() {
        if (route == "root") {
            // At the root route the fragment itself is left
            fragment.parentFragmentManager.popBackStack()
        } else {
            navController.popBackStack()
        }
    }
}
