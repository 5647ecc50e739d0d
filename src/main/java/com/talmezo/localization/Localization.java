/*
 * Fixed English message strings that the billing code uses for user-facing errors.
 */
package com.talmezo.localization;

public class Localization {
    public static final String FAILED_TO_CONNECT = "Failed to connect to Google Play.";
    public static final String COULD_NOT_HANDLE = "Could not handle purchase response from server. Error: No purchase observer.";
}
