// Stand-in for the tree model of the treemap chart library (by.overpass.treemapchart, not on Maven
// Central): a tree of nodes that carry data, its builder DSL and a depth-first walk.
package by.overpass.treemapchart.core.tree

class Tree<T>(val root: Node<T>) {

    class Node<T>(val data: T, children: List<Node<T>> = emptyList()) {
        val children: MutableList<Node<T>> = children.toMutableList()

        fun addChild(child: Node<T>) {
            children.add(child)
        }
    }
}

/**
 * Builder scope of one node: each [node] call adds a child and runs its block on that child.
 */
class TreeDsl<T>(private val parent: Tree.Node<T>) {
    fun node(data: T, block: TreeDsl<T>.() -> Unit = {}) {
        val child = Tree.Node(data)
        parent.addChild(child)
        TreeDsl(child).block()
    }
}

fun <T> tree(rootData: T, block: TreeDsl<T>.() -> Unit): Tree<T> {
    val root = Tree.Node(rootData)
    TreeDsl(root).block()
    return Tree(root)
}

/**
 * Data of [start] and of every node below it, parents before their children.
 */
fun <T> Tree<T>.dfs(start: Tree.Node<T> = root): List<T> {
    val result = ArrayList<T>()
    val stack = ArrayDeque<Tree.Node<T>>()
    stack.addLast(start)
    while (stack.isNotEmpty()) {
        val node = stack.removeLast()
        result.add(node.data)
        for (i in node.children.indices.reversed()) {
            stack.addLast(node.children[i])
        }
    }
    return result
}
