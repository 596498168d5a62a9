package com.fenrelio.speedx;

/** A construct pattern: a table of obstacle cells, 12 per row, with optional colors. */
public final class IntTable {
    /** Obstacle type of each cell, 12 per row; zero or less leaves the cell empty. */
    public final int[][] cells;
    /** Palette index of each cell, or null for random colors. */
    public int[][] colorMap;
    /** Rows beyond the first that applyPattern reports, as generateSection does. */
    public int extraRows;
    /** Number of rows. */
    public final int rows;
    /** Whether one random color serves the whole table. */
    public boolean singleColor;

    /**
     * Creates an empty pattern.
     * @param rows number of rows
     */
    public IntTable(final int rows) {
        this.rows = rows;
        // Each of the rows holds 12 ints. colorMap stays null and extraRows stays 0 until assigned.
        cells = new int[rows][12];
    }
}
