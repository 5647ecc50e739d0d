/*
 * Stand-in for the Facebook SDK's response (sign-in is not here): the callers read nothing from it.
 */
package com.facebook;

public class Response {
    Response() {
    }
}
