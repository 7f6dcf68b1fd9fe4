/*
 * Splits a full name on single spaces into first, middle and last parts, stored as strings that
 * default to empty.
 */
package com.minonix.authorManager;

public class NameObject {

    private String first_name = "";
    private String last_name = "";
    private String middle_name = "";

    public NameObject(String fullName) {
        splitName(fullName);
    }

    public String getFirst_name() {
        return first_name;
    }

    public void setFirst_name(String first_name) {
        this.first_name = first_name;
    }

    public String getLast_name() {
        return last_name;
    }

    public void setLast_name(String last_name) {
        this.last_name = last_name;
    }

    public String getMiddle_name() {
        return middle_name;
    }

    public void setMiddle_name(String middle_name) {
        this.middle_name = middle_name;
    }

    /**
     * Null or empty input leaves the current values unchanged. Otherwise all three fields are
     * overwritten, and any part that is missing is set to empty.
     */
    public void splitName(String fullName) {
        if ( fullName == null || fullName.isEmpty() )
            return;

        String lvFirstName = "";
        String lvMiddleName = "";
        String lvLastName = "";

        String[] parts = fullName.split(" ");

        int lvNumberOfParts = parts.length;
        // One part is taken as the first name, two as first and last, three as first, middle and
        // last; for example, "Ana Lopez" gives first "Ana", middle "" and last "Lopez".
        switch (lvNumberOfParts) {
            case 1:
                lvFirstName = parts[0];
                break;
            case 2:
                lvFirstName = parts[0];
                lvLastName = parts[1];
                break;
            case 3:
                lvFirstName = parts[0];
                lvMiddleName = parts[1];
                lvLastName = parts[2];
                break;
            default:
                break;
        }
        // With four or more parts, the switch falls to default and this block does the split; for
        // example, "Ana Maria de la Cruz" gives first "Ana", middle "Maria" and last "de la Cruz".
        if (parts.length > 3) {
            // Remaining parts are appended to the last name
            lvFirstName = parts[0];
            lvMiddleName = parts[1];
            lvLastName = parts[2];
            for ( int i = 3; i < parts.length; i++) {
                lvLastName = lvLastName + " " + parts[i];
            }
        }

        // set the names
        setFirst_name(lvFirstName);
        setMiddle_name(lvMiddleName);
        setLast_name(lvLastName);
    }

}
