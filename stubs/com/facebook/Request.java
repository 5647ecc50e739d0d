/*
 * Stand-in for the Facebook SDK's request (sign-in is not here): the signed-in user's id and name
 * are settings, the system properties facebook.user.id and facebook.user.name.
 */
package com.facebook;

import com.facebook.model.GraphUser;

public class Request {
    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    private final Session mSession;
    private final GraphUserCallback mCallback;

    private Request(Session session, GraphUserCallback callback) {
        mSession = session;
        mCallback = callback;
    }

    public static Request newMeRequest(Session session, GraphUserCallback callback) {
        return new Request(session, callback);
    }

    public Response executeAndWait() {
        GraphUser user = null;
        final String id = System.getProperty("facebook.user.id");
        final String name = System.getProperty("facebook.user.name");
        if (mSession != null && mSession.isOpened() && id != null && name != null) {
            user = new GraphUser() {
                public String getId() {
                    return id;
                }

                public String getName() {
                    return name;
                }
            };
        }
        // The response is always empty here. A null user therefore comes with no error, whereas
        // the SDK's response reports the cause.
        Response response = new Response();
        mCallback.onCompleted(user, response);
        return response;
    }
}
