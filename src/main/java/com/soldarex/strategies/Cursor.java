/*
 * Marker type for an opaque position passed between change-tracking queries.
 */
package com.soldarex.strategies;

public interface Cursor {

}
