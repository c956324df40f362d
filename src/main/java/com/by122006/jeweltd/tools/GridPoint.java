/*
 * Holds a mutable map cell position: x is the column, y the row.
 */
package com.by122006.jeweltd.tools;

/**
 * 地图格子坐标：x为列，y为行
 */
public class GridPoint {
    public int x;
    public int y;

    public GridPoint(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
