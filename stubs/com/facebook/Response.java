/*
 * Stand-in for the Facebook SDK's response (sign-in is not here): what a request answered.
 */
package com.facebook;

import com.facebook.model.GraphUser;

public class Response {
    final GraphUser mUser;

    Response(GraphUser user) {
        mUser = user;
    }
}
