package pragma.protoc.plugin.custom

/** A directed graph whose vertices are unique by value; vertices and edges keep the order they were added in. */
class DirectedUniqueGraph<T> {
    private val edges = LinkedHashMap<T, LinkedHashSet<T>>()

    val size: Int
        get() = edges.size

    fun addVertex(value: T): MutableSet<T> = edges.getOrPut(value) { LinkedHashSet() }

    fun addEdge(from: T, to: T) {
        addVertex(from).add(to)
        addVertex(to)
    }

    fun containsVertex(value: T) = edges.containsKey(value)

    fun containsEdge(from: T, to: T) = edges[from]?.contains(to) == true

    /** Depth-first over the vertices in the order they were added; answers them in reverse post-order. */
    fun topologicalSort(): TopologicalSortResult<T> {
        val done = HashSet<T>()
        val onPath = HashSet<T>()
        val postOrder = ArrayList<T>()
        var isCyclical = false

        fun visit(vertex: T) {
            if (vertex in done) return
            if (!onPath.add(vertex)) {
                // A back edge: the vertex is still being visited further up the path.
                isCyclical = true
                return
            }
            edges.getValue(vertex).forEach(::visit)
            onPath.remove(vertex)
            done.add(vertex)
            postOrder.add(vertex)
        }

        edges.keys.forEach(::visit)
        return TopologicalSortResult(postOrder.reversed(), isCyclical)
    }
}

data class TopologicalSortResult<T>(val values: List<T>, val isCyclical: Boolean)
