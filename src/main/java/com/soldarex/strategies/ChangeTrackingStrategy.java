/*
 * A pluggable source that loads changed authors starting from a cursor position.
 */
package com.soldarex.strategies;

import com.soldarex.utils.UpdatedAuthors;

import java.sql.SQLException;

public interface ChangeTrackingStrategy {
    UpdatedAuthors loadAuthors(Cursor cursor) throws SQLException;
}
