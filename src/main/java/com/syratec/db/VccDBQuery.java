package com.syratec.db;

/**
 * Names used in the VCC customer database.
 */
public class VccDBQuery {

    /**
     * CRM field names of a VCC contact (crm field "name" column).
     */
    public enum FIELDNAMES {
        /**
         * The lower-case constant names match the stored crm field names.
         */
        first_name, last_name
    }
}
