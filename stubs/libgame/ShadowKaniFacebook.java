/*
 * Stand-in for the native game library's Facebook and score calls (see NativeGame).
 */
package libgame;

import com.talmezo.rope.KaniFacebook;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(KaniFacebook.class)
public class ShadowKaniFacebook {
    @Implementation
    protected void actionComplete(int mAction) {
        NativeGame.record("actionComplete", mAction);
    }

    @Implementation
    protected void actionCompleteWithUserdata(int mAction, int userData) {
        NativeGame.record("actionCompleteWithUserdata", mAction, userData);
    }

    @Implementation
    protected void scoreDataAcquired(String userNames, int indexWhereToStore) {
        NativeGame.record("scoreDataAcquired", userNames, indexWhereToStore);
    }

    @Implementation
    protected String calculateCheckSum(String id, int score, int version) {
        // Computed in Java as the hex String.hashCode of id, score and version joined by
        // underscores, such as "a_10_1"; no native code runs.
        return Integer.toHexString((id + "_" + score + "_" + version).hashCode());
    }

    @Implementation
    protected void profilePictureAcquired(String id, byte[] pixelBufferArray, int width, int height) {
        NativeGame.record("profilePictureAcquired", id, pixelBufferArray, width, height);
    }

    @Implementation
    protected void forceHideScoreTable() {
        NativeGame.record("forceHideScoreTable");
    }
}
