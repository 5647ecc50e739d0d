/*
 * Picks one ad provider name from a list of names separated by commas or asterisks, rotating
 * through the list by how many times the app has been started. requestAdProviders must run first:
 * init loads the last saved list and increments and saves the start counter. It then starts a
 * background thread that downloads the list, saves it if it changed, and sets the current
 * provider. Until a download succeeds, getCurrentAdProvider works from the saved list. The
 * volatile static fields are shared between that thread and callers on other threads.
 */
package com.talmezo.common;

import android.app.Activity;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

public class KaniAdProviderReader {
    ///// Reads adproviders.txt, decides current adprovider
    public static final String PREFS_NAME = "AdPrefs";
    /**
     * Holds the last list saved in preferences; it is empty when nothing has been saved yet.
     */
    public static volatile String mAdProviderStringFromPrefs = "";
    public static volatile String mAdProviderString = "";
    /**
     * Stays null until a provider has been picked; getCurrentAdProvider returns "" in that case.
     */
    public static volatile String mCurrentAdProvider = null;
    public static volatile int timesStarted = 0;

    public static String getCurrentAdProvider() {
        // Only a saved list longer than one character is used, and only while no provider has been
        // picked, so a downloaded result set later is never overwritten from the saved copy.
        if (mCurrentAdProvider == null && mAdProviderStringFromPrefs != null && mAdProviderStringFromPrefs.length()>1) {
            mCurrentAdProvider =  getCurrentAdProvider(mAdProviderStringFromPrefs, timesStarted);
        }

        return (mCurrentAdProvider == null) ? "" : mCurrentAdProvider;
    }

    public static void requestAdProviders(final Activity act) {
        init(act);

        System.out.println("requestAdProviders!");
        Runnable r = new Runnable() {
            public void run() {
                // The following code opens a Http connection to adprovider url, and start listening the incoming InputStream
                int connectionCounter = 0;
                // The body runs at most three times, and any exception ends the loop at once.
                while (connectionCounter < 3) {
                    try {
                        connectionCounter++;
                        URL url = null;
                        try {
                            url = new URL(ADPROVIDERS_URL);
                        } catch (Exception e) {
                            // A bad address becomes a RuntimeException, which the outer catch logs
                            // before leaving the loop.
                            throw new RuntimeException("Failed to create adproviders url");
                        }
                        URLConnection conn = url.openConnection();
                        conn.setDoInput(true);

                        InputStream inStream = conn.getInputStream();
                        BufferedReader in = new BufferedReader(new InputStreamReader(inStream));
                        try {
                            String line = null;

                            while ((line = in.readLine()) != null) {
                                // Lines of length 0 or 1 are logged and skipped; the first longer
                                // line is taken as the whole list, and reading stops there.
                                if (line.length() > 1) {
                                    // line contains the received adproviders string

                                    handleReceivedString(act, line);
                                    break;
                                } else {
                                    System.out.println("Adproviders: " + line);
                                }
                            }
                        } finally {
                            if (in != null) {
                                in.close();
                            }
                        }
                    } catch (Exception e) {
                        System.out.println("Unable to request adproviders: " + e.toString());
                        break;
                    }
                }
            }
        };

        Thread t = new Thread(r);
        t.start();
    }
    static final String ADPROVIDERS_URL = "http://adproviders.example/ropeescape_android.txt";

    private static void init(Activity act) {
        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences settings = act.getSharedPreferences(PREFS_NAME, 0);
        mAdProviderStringFromPrefs = settings.getString("adProviders", "");

        timesStarted = settings.getInt("timesStarted", 0);
        // The counter is incremented before it is saved, so the first launch counts as 1.
        ++timesStarted;
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("timesStarted", timesStarted);
        // commit writes to disk synchronously on the calling thread.
        editor.commit();
    }

    private static void handleReceivedString(Activity act, String adProviders) {
        // example adProviders = "chartboost,admob,chartboost,admob,admob,chartboost,admob*url=chartboost2&0";
        mAdProviderString = adProviders;
        // The list is saved only when it differs from the saved copy ignoring case, and the
        // in-memory copy is updated to match.
        if (adProviders != null && !adProviders.equalsIgnoreCase(mAdProviderStringFromPrefs)) {
            SharedPreferences settings = act.getSharedPreferences(PREFS_NAME, 0);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("adProviders", adProviders);
            editor.commit();
            mAdProviderStringFromPrefs = adProviders;
        }
        // The provider is always recomputed from the fresh list, even if it was already picked
        // from the saved list.
        mCurrentAdProvider = getCurrentAdProvider(adProviders, timesStarted);
    }

    private static String getCurrentAdProvider(String adProviders, int amountOfTimesStarted) {
        // Example: "chartboost,admob*url=chartboost2&0" splits into three entries, chartboost,
        // admob and url=chartboost2&0, so the part after the asterisk is an entry too.
        String[] splitted = adProviders.split("\\,|\\*");
        // split returns an empty array only when the input is nothing but separators, such as
        // ",,"; an empty string gives one empty entry.
        if (splitted.length == 0) {
            return "";
        } else {
            // Using the example above with three entries, a start count of 4 gives 4 % 3 = 1,
            // which selects "admob".
            int nThProvider = amountOfTimesStarted % splitted.length;
            return splitted[nThProvider].trim();
        }
    }
}
