/*
 * Pairs two CPoint endpoints as a directed segment, printed as "[start --> end]".
 */
package com.obdavik.tech.utils;

class Path2D {
    CPoint start, end;

    @Override
    public String toString() {
        return "[" + start + " --> " + end + "]";
    }

    Path2D (CPoint start, CPoint end) {
        this.start = start;
        this.end = end;
    }
}
