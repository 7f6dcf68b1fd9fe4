/*
 * Lists three kinds of database connection: read, write and report.
 */
package com.syratec.db;

public enum ConnectionType {

    READ_CONNECTION,

    WRITE_CONNECTION,

    REPORT_CONNECTION,

}
