/*
 * Stand-in for the Facebook SDK's web dialog (sign-in is not here): the requests dialog, when
 * shown, completes at once with a new request id.
 */
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.Session;

public class WebDialog extends Dialog {
    private static int sRequests = 0;

    private final OnCompleteListener mListener;

    public interface OnCompleteListener {
        void onComplete(Bundle values, FacebookException error);
    }

    WebDialog(Context context, OnCompleteListener listener) {
        super(context);
        mListener = listener;
    }

    @Override
    public void show() {
        super.show();
        Bundle values = new Bundle();
        values.putString("request", String.valueOf(++sRequests));
        dismiss();
        if (mListener != null) {
            mListener.onComplete(values, null);
        }
    }

    public static class RequestsDialogBuilder {
        private final Context mContext;
        private OnCompleteListener mListener;

        /**
         * The parameters are ignored here, while the SDK's dialog sends them with the request. The
         * request id is only a count from 1.
         */
        public RequestsDialogBuilder(Context context, Session session, Bundle parameters) {
            if (session == null || !session.isOpened()) throw new FacebookException("The requests dialog needs an open session.");
            mContext = context;
        }

        public RequestsDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
            mListener = listener;
            return this;
        }

        public WebDialog build() {
            return new WebDialog(mContext, mListener);
        }
    }
}
