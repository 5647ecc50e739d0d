/*
 * Stand-in for the receiving side of the native game library (libgame, built with cocos2d-x),
 * which is not here. The shadows beside this file take the app's native calls and record each one
 * with its arguments, in order, for the start and the tests to read.
 */
package libgame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class NativeGame {
    /** Each call that reached the game, as name(arg, arg, ...). */
    public static final List<String> calls = new CopyOnWriteArrayList<String>();

    private static volatile String[] sBillingIds = new String[0];

    /** The SKUs that the game answers to getBillingIDsNATIVE; none until the host sets them. */
    public static void setBillingIDs(String... ids) {
        sBillingIds = ids;
    }

    static String[] getBillingIDs() {
        return sBillingIds;
    }

    static void record(String name, Object... args) {
        List<String> shown = new ArrayList<String>();
        for (Object arg : args) {
            if (arg instanceof Object[]) {
                shown.add(Arrays.toString((Object[]) arg));
            } else if (arg instanceof byte[]) {
                shown.add(((byte[]) arg).length + " bytes");
            } else {
                shown.add(String.valueOf(arg));
            }
        }
        calls.add(name + "(" + String.join(", ", shown) + ")");
    }
}
