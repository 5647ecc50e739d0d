/*
 * Checks a remote text file on a background thread and tells the billing listener whether a
 * special offer is active. The listener gets 1 if any line equals "1" after trimming, and -1
 * otherwise. The constructor starts the first fetch, and calls made while a fetch is running
 * return at once. When the request or reading throws, the exception is logged and neither value is
 * sent.
 */
package com.talmezo.rope;

import com.talmezo.common.KaniBillingListener;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Random;

public class SpecialOffer {

    private final String mOfferServer = "http://gamefiles.example/ropeescape_android_offer.txt";

    /**
     * Set on the calling thread and cleared by the worker thread. It is volatile so the clearing
     * is visible to later callers.
     */
    private volatile boolean isFetching = false;
    
    KaniBillingListener mBilling;
    
    public SpecialOffer(KaniBillingListener billing){
        mBilling = billing;
        fetchServerData(); // fetch always on first time
    }
    
    public void fetchServerData(){
        System.out.println("Fetch Offer Data");
        if(isFetching){
            return;
        }
        isFetching = true;
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    Random rand = new Random();
                    // random query parameter avoids cached responses
                    URL server = new URL(mOfferServer + "?" + rand.nextInt());
                    BufferedReader in = null;
                    URLConnection connection = server.openConnection();
                    connection.setDoInput(true);
                    InputStream serverInputStream = connection.getInputStream();
                    in = new BufferedReader(new InputStreamReader(
                        serverInputStream));
                    String result;
                    boolean offerFound = false;
                    while ((result = in.readLine()) != null){
                        System.out.println("Result: " + result);
                        // Trimming lets " 1 " match, while "10" or "1a" do not. Reading stops at
                        // the first match.
                        if(result.trim().equals("1")){
                            offerFound = true;
                            break;
                        }
                    } 
                    // -1 is also sent for an empty response, because offerFound stays false when
                    // there are no lines.
                    if(offerFound){
                        System.out.println("offerfound");
                        mBilling.enableSpecialOffer(1);
                    } else {
                        System.out.println("offernotfound");
                        mBilling.enableSpecialOffer(-1);
                    }
                    if (in != null) {
                        in.close();
                    }
                } catch (Exception exc) {
                    System.out.println("KaniAds threw an exception: "
                        + exc.toString());
                }
                // The flag is cleared after the catch block, so a failed fetch still allows the
                // next call to start a new one.
                isFetching = false;
            }
        };
        Thread t = new Thread(r);
        t.start();
    }

}
