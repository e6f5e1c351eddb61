/*
 * Unit tests for the generic DirectedUniqueGraph using Int vertices, covering edge and vertex
 * lookup, vertex creation from edges, duplicate values, self-loops, vertices without edges and
 * topological sorting. Each test builds a fresh graph, so no state carries over between tests. The
 * sort tests do not pin one exact order. They check that isCyclical is false and that each
 * asserted source comes before its target in result.values, while a cycle must set isCyclical.
 */
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

import pragma.protoc.plugin.custom.DirectedUniqueGraph

internal class DirectedUniqueGraphTest {
    @Test
    fun containsEdge() {
        val graph = DirectedUniqueGraph<Int>()

        graph.addEdge(2, 5)

        assertTrue(graph.containsEdge(2, 5))
        // Edges are directed: adding 2→5 must not make 5→2 exist, and the unknown vertex 3 gives
        // false in either direction.
        assertFalse(graph.containsEdge(5, 2))
        assertFalse(graph.containsEdge(2, 3))
        assertFalse(graph.containsEdge(3, 2))
    }

    @Test
    fun containsVertex() {
        val graph = DirectedUniqueGraph<Int>()

        assertFalse(graph.containsVertex(2))
        assertFalse(graph.containsVertex(5))
        assertFalse(graph.containsVertex(10))

        graph.addEdge(2, 5)

        assertTrue(graph.containsVertex(2))
        assertTrue(graph.containsVertex(5))
        // addEdge is expected to create missing endpoints, so 10 appears only after the edge 5→10
        // names it.
        assertFalse(graph.containsVertex(10))

        graph.addEdge(5, 10)

        assertTrue(graph.containsVertex(2))
        assertTrue(graph.containsVertex(5))
        assertTrue(graph.containsVertex(10))
    }

    @Test
    fun adding_an_edge_creates_vertices_for_each_value() {
        val graph = DirectedUniqueGraph<Int>()

        assertEquals(0, graph.size)

        graph.addEdge(2, 5)

        // size counts vertices, not edges: one edge between two new values gives 2.
        assertEquals(2, graph.size)
        assertTrue(graph.containsVertex(2))
        assertTrue(graph.containsVertex(5))
    }

    @Test
    fun only_one_of_each_vertex_value_can_exist() {
        val graph = DirectedUniqueGraph<Int>()

        graph.addEdge(2, 5)

        assertEquals(2, graph.size)

        // The reverse edge 5→2 reuses both existing vertices, so size stays 2; the edge 0→2 then
        // adds only vertex 0, giving 3.
        graph.addEdge(5, 2)

        assertEquals(2, graph.size)

        graph.addEdge(0, 2)

        assertEquals(3, graph.size)
    }

    @Test
    fun adding_an_edge_twice_does_not_overwrite_other_edges_added() {
        val graph = DirectedUniqueGraph<Int>()

        graph.addEdge(1, 5)
        graph.addEdge(1, 6)
        graph.addEdge(1, 7)

        assertEquals(4, graph.size)
        assertTrue(graph.containsEdge(1, 5))
        assertTrue(graph.containsEdge(1, 6))
        assertTrue(graph.containsEdge(1, 7))

        // Re-adding 1→6 must neither add a vertex nor drop the sibling edges 1→5 and 1→7 leaving
        // vertex 1.
        graph.addEdge(1, 6)

        assertEquals(4, graph.size)
        assertTrue(graph.containsEdge(1, 5))
        assertTrue(graph.containsEdge(1, 6))
        assertTrue(graph.containsEdge(1, 7))
    }

    @Test
    fun vertex_can_have_an_edge_to_itself() {
        val graph = DirectedUniqueGraph<Int>()

        // A self-loop 1→1 must create vertex 1 once and still register the edge.
        graph.addEdge(1, 1)

        assertTrue(graph.containsVertex(1))
        assertTrue(graph.containsEdge(1, 1))
    }

    @Test
    fun vertices_can_exist_without_any_edges() {
        val graph = DirectedUniqueGraph<Int>()

        graph.addVertex(1)
        graph.addVertex(2)

        assertTrue(graph.containsVertex(1))
        assertTrue(graph.containsVertex(2))
        // addVertex alone creates no edges, not even a self-loop.
        assertFalse(graph.containsEdge(1, 1))
        assertFalse(graph.containsEdge(1, 2))
        assertFalse(graph.containsEdge(2, 1))
        assertFalse(graph.containsEdge(2, 2))
    }

    @Test
    fun topological_sort_fails_on_cyclical_graph() {
        val graph = DirectedUniqueGraph<Int>()

        graph.addEdge(1, 2)
        graph.addEdge(2, 3)
        // 3→1 closes the cycle 1→2→3→1, which the sort result must flag as cyclical.
        graph.addEdge(3, 1)

        assertTrue(graph.topologicalSort().isCyclical)
    }

    @Test
    fun topological_sort_disconnected() {
        val graph = DirectedUniqueGraph<Int>()

        graph.addEdge(5, 4)
        graph.addEdge(4, 3)
        graph.addEdge(2, 1)
        // These are two disconnected chains, so order is checked only within each chain; any
        // interleaving of the chains is a valid sort.
        graph.addEdge(2, 0)

        val result = graph.topologicalSort()
        val sorted = result.values

        assertFalse(result.isCyclical)
        assertTrue(sorted.indexOf(5) < sorted.indexOf(4))
        assertTrue(sorted.indexOf(4) < sorted.indexOf(3))
        assertTrue(sorted.indexOf(2) < sorted.indexOf(1))
        assertTrue(sorted.indexOf(2) < sorted.indexOf(0))
    }

    @Test
    fun topological_sort_multiple_to_one() {
        val graph = DirectedUniqueGraph<Int>()

        graph.addEdge(4, 1)
        graph.addEdge(3, 1)
        // Three sources share the target 1, so they may appear in any order among themselves as
        // long as each comes before 1.
        graph.addEdge(5, 1)

        val result = graph.topologicalSort()
        val sorted = result.values

        assertFalse(result.isCyclical)
        assertTrue(sorted.indexOf(5) < sorted.indexOf(1))
        assertTrue(sorted.indexOf(4) < sorted.indexOf(1))
        assertTrue(sorted.indexOf(3) < sorted.indexOf(1))
    }

    @Test
    fun topological_sort_one_to_multiple() {
        val graph = DirectedUniqueGraph<Int>()

        graph.addEdge(1, 3)
        graph.addEdge(1, 5)
        // With one source and three targets, 1 must precede each target, and the targets' order
        // among themselves is free.
        graph.addEdge(1, 4)

        val result = graph.topologicalSort()
        val sorted = result.values

        assertFalse(result.isCyclical)
        assertTrue(sorted.indexOf(1) < sorted.indexOf(5))
        assertTrue(sorted.indexOf(1) < sorted.indexOf(4))
        assertTrue(sorted.indexOf(1) < sorted.indexOf(3))
    }

    @Test
    fun topological_sort_transitive() {
        val graph = DirectedUniqueGraph<Int>()

        graph.addEdge(5, 4)
        graph.addEdge(5, 1)
        graph.addEdge(4, 3)
        graph.addEdge(4, 2)
        graph.addEdge(3, 2)
        graph.addEdge(3, 1)
        graph.addEdge(2, 0)
        // The assertions order every pair joined by a path, e.g. 4 before 1 via 4→3→1. Only 2 and
        // 1 stay unordered, so both 5,4,3,2,1,0 and 5,4,3,1,2,0 pass.
        graph.addEdge(1, 0)

        val result = graph.topologicalSort()
        val sorted = result.values

        assertFalse(result.isCyclical)

        assertTrue(sorted.indexOf(5) < sorted.indexOf(4))
        assertTrue(sorted.indexOf(5) < sorted.indexOf(3))
        assertTrue(sorted.indexOf(5) < sorted.indexOf(2))
        assertTrue(sorted.indexOf(5) < sorted.indexOf(1))
        assertTrue(sorted.indexOf(5) < sorted.indexOf(0))

        assertTrue(sorted.indexOf(4) < sorted.indexOf(3))
        assertTrue(sorted.indexOf(4) < sorted.indexOf(2))
        assertTrue(sorted.indexOf(4) < sorted.indexOf(1))
        assertTrue(sorted.indexOf(4) < sorted.indexOf(0))

        assertTrue(sorted.indexOf(3) < sorted.indexOf(2))
        assertTrue(sorted.indexOf(3) < sorted.indexOf(1))
        assertTrue(sorted.indexOf(3) < sorted.indexOf(0))

        assertTrue(sorted.indexOf(2) < sorted.indexOf(0))

        assertTrue(sorted.indexOf(1) < sorted.indexOf(0))
    }
}
