/*
 * Prevents overlapping markers by letting each rectangle be claimed only if it intersects no
 * earlier claim. Claims are bucketed into square grid cells, so only nearby rectangles are
 * compared.
 */
package com.example.xaeroregions.client

class MarkerCollisionIndex(
    private val enabled: Boolean,
    private val cellSize: Int = 32
) {
    private val occupiedByCell = HashMap<Long, MutableList<MarkerRect>>()

    fun claim(rect: MarkerRect): Boolean {
        // When disabled, every claim succeeds and nothing is recorded.
        if (!enabled) {
            return true
        }

        val cells = cellsFor(rect)
        // All cells are checked before any are written, so a rejected rectangle leaves no partial
        // entries behind.
        if (cells.any { cell -> occupiedByCell[cell]?.any(rect::intersects) == true }) {
            return false
        }

        cells.forEach { cell ->
            occupiedByCell.getOrPut(cell) { mutableListOf() }.add(rect)
        }
        return true
    }

    private fun cellsFor(rect: MarkerRect): List<Long> {
        val cells = ArrayList<Long>(4)
        val minCellY = Math.floorDiv(rect.top, cellSize)
        val maxCellY = Math.floorDiv(rect.bottom, cellSize)
        for (cellY in minCellY..maxCellY) {
            val minCellX = Math.floorDiv(rect.left, cellSize)
            val maxCellX = Math.floorDiv(rect.right, cellSize)
            for (cellX in minCellX..maxCellX) {
                // cellX fills the high 32 bits and cellY the low 32. The mask stops a negative
                // cellY from sign-extending over cellX, and with size 32, left 30 and right 40
                // span cells 0 and 1.
                cells.add((cellX.toLong() shl 32) xor (cellY.toLong() and 0xffff_ffffL))
            }
        }
        return cells
    }
}
