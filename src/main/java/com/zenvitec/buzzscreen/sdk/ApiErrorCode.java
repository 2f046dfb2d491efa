/*
 * Holds two fixed integer error codes, UNKNOWN and NETWORK.
 */
package com.zenvitec.buzzscreen.sdk;

public class ApiErrorCode {
    public static final int UNKNOWN = 1000;

    public static final int NETWORK = 999;
}
