/*
 * Names the two ways author changes can be tracked.
 */
package com.soldarex.strategies;

public enum ChangeTrackingMode {

    AUTHOR_MIGRATION_DATA,
    AUTHOR_MODIFICATION_TIME
}
