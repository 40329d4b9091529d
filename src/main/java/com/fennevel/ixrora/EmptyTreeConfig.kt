/*
 * Tree builder block that leaves the given tree DSL unchanged.
 */
package com.fennevel.ixrora

import by.overpass.treemapchart.core.tree.TreeDsl

private object EmptyTreeConfig : (TreeDsl<*>) -> Unit {
    override operator fun invoke(tree: TreeDsl<*>) {
        // No leaves
    }
}
