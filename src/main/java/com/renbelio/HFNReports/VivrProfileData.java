package com.renbelio.HFNReports;

import java.util.Random;

/**
 * One entry in the profile registry. The id is random, so it differs each time the object is
 * created.
 */
public class VivrProfileData {
    
    String name = "";
    long value = 0;
    long id = 0;

    public VivrProfileData(String name) {
        this.name = name;
        this.value = new Long(0);
        this.id = VivrProfileData.randInt();
    }
    
    public final String getName() {
        return name;
    }
    
    public final void setName(String name) {
        this.name = name;
    }

    public final long getValue() {
        return value;
    }
    
    public final void setValue(long value) {
        this.value = value;
    }

    public final long getId() {
        return id;
    }
    
    public final void setId(long id) {
        this.id = id;
    }
    
    /**
     * The "id" prefix keeps the key from starting with a digit, e.g. "id1234567890".
     */
    public String getIdToString(){
        return "id" + String.valueOf(id);
    }
    
    public String getValueToString(){
        return String.valueOf(value);
    }
    
    /**
     * Returns a value from 1000000000 to 2000000000 inclusive. Nothing checks for clashes, so two
     * profiles can get the same id.
     */
    public static long randInt() {
        int min = 1000000000;
        int max = 2000000000;

        // NOTE: Usually this should be a field rather than a method
        // variable so that it is not re-seeded every call.
        Random rand = new Random();

        // nextInt is normally exclusive of the top value,
        // so add 1 to make it inclusive
        return rand.nextInt((max - min) + 1) + min;
    }
    
    
}
