/*
 * Holds shared string constants for service discovery: four short service codes and a key
 * separator string.
 */
package com.syratec.discovery;

public class SccDiscoveryConstants {

    public static final String INTSVC_NAME = "SIS";
    public static final String SFGWSVC_NAME = "SGS";
    public static final String NLPSVC_NAME = "SNS";
    public static final String RESVC_NAME = "SRS";
    public static final String SVC_DISCOVERY_KEY_SEP = ";__;";
}
