/*
 * Stand-in for the Facebook SDK's session (sign-in is not here): openActiveSession signs in at
 * once with the asked read permissions; asked publish permissions are granted at once.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Session {
    private static volatile Session sActiveSession = null;

    private final List<String> mPermissions = new ArrayList<String>();
    private volatile SessionState mState = SessionState.OPENED;
    private volatile String mAccessToken = UUID.randomUUID().toString();

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class NewPermissionsRequest {
        final List<String> mPermissions;
        StatusCallback mCallback;

        public NewPermissionsRequest(Activity activity, List<String> permissions) {
            mPermissions = permissions;
        }

        public NewPermissionsRequest setCallback(StatusCallback callback) {
            mCallback = callback;
            return this;
        }
    }

    public static Session getActiveSession() {
        return sActiveSession;
    }

    public static Session openActiveSession(Activity activity, boolean allowLoginUI,
                                            List<String> permissions, StatusCallback callback) {
        Session session = new Session();
        session.mPermissions.addAll(permissions);
        sActiveSession = session;
        callback.call(session, SessionState.OPENED, null);
        return session;
    }

    public boolean isOpened() {
        return mState != SessionState.CLOSED;
    }

    public synchronized List<String> getPermissions() {
        return new ArrayList<String>(mPermissions);
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public void requestNewPublishPermissions(NewPermissionsRequest request) {
        if (!isOpened()) throw new UnsupportedOperationException("Session: an attempt was made to request new permissions for a session that is not open.");
        synchronized (this) {
            mPermissions.addAll(request.mPermissions);
        }
        mState = SessionState.OPENED_TOKEN_UPDATED;
        if (request.mCallback != null) {
            request.mCallback.call(this, mState, null);
        }
    }

    public void closeAndClearTokenInformation() {
        mState = SessionState.CLOSED;
        mAccessToken = null;
    }

    // sign-in completes at once, so no result is ever pending
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }
}
