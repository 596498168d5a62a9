package com.fenrelio.speedx;

/** Table of int values. */
public final class IntTable {
    /** Table of data. */
    public final int[][] table;
    /** Grid of values. */
    public int[][] grid;
    /** Count. */
    public int count;
    /** Field size. */
    public final int size;
    /** Enabled flag. */
    public boolean enabled;

    /**
     * Creates an int table.
     * @param size field size
     */
    public IntTable(final int size) {
        this.size = size;
        // Each of the size rows holds 12 ints. grid stays null and count stays 0 until assigned.
        table = new int[size][12];
    }
}
