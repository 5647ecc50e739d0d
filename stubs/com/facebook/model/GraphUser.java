/*
 * Stand-in for the Facebook SDK's user (sign-in is not here).
 */
package com.facebook.model;

public interface GraphUser {
    String getId();

    String getName();
}
