package com.fennevel.ixrora

import Y0.j_2

private class BackAction(
        private val route: String,
        private val fragment: IndexHeatmapFragment,
        private val navController: j_2
) : () -> Unit {

    override fun invoke() {
        // Only the root route leaves the fragment; any other route goes back within navController.
        if (route == "root") {
            // At the root route the fragment itself is left
            fragment.M().d1()
        } else {
            navController.T()
        }
    }
}
