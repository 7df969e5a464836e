/*
 * Holds the version string that GHome returns from getGalmeRaVersion.
 */
package com.velrizo.sdk;

public class Version {

    /** SDK版本号 */
    public static final String VERSION = "5.0.0.1";

}
