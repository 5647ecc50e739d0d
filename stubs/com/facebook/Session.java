/*
 * Stand-in for the Facebook SDK's session (sign-in is not here): openActiveSession signs in at
 * once with the asked read permissions; asked publish permissions are granted at once. Before
 * that, the active session is the one that UiLifecycleHelper created, not yet opened, and asking
 * it for publish permissions throws.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Session {
    private static volatile Session sActiveSession = null;

    private final List<String> mPermissions = new ArrayList<String>();
    private volatile SessionState mState = SessionState.CREATED;
    private volatile String mAccessToken = null;

    public Session(Context context) {
    }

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

    public static void setActiveSession(Session session) {
        sActiveSession = session;
    }

    public static Session openActiveSession(Activity activity, boolean allowLoginUI,
                                            List<String> permissions, StatusCallback callback) {
        Session session = new Session(activity);
        session.mPermissions.addAll(permissions);
        session.mState = SessionState.OPENED;
        session.mAccessToken = UUID.randomUUID().toString();
        setActiveSession(session);
        callback.call(session, SessionState.OPENED, null);
        return session;
    }

    public boolean isOpened() {
        return mState == SessionState.OPENED || mState == SessionState.OPENED_TOKEN_UPDATED;
    }

    public synchronized List<String> getPermissions() {
        return new ArrayList<String>(mPermissions);
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    // only an open session gets new permissions; asking any other one throws, as the SDK does
    public void requestNewPublishPermissions(NewPermissionsRequest request) {
        if (!isOpened()) {
            throw new UnsupportedOperationException("Session: new permissions were asked for a session that is not open.");
        }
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
