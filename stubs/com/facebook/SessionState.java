/*
 * Stand-in for the Facebook SDK's session state (sign-in is not here).
 */
package com.facebook;

public enum SessionState {
    CREATED, OPENED, OPENED_TOKEN_UPDATED, CLOSED
}
