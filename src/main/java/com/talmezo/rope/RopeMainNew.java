/*
 * Hosts a Cocos2d-x game whose native code comes from the "game" library, and sets up optional
 * services in onCreate according to the static flags: analytics, Facebook, AdMob ads, billing with
 * a special offer, and KaniAds. Each later lifecycle callback forwards to whichever of those
 * helpers were actually created, checking each for null first. The static fields expose the newest
 * activity instance and its Rope companion to other code. Immersive or low-profile UI mode is
 * chosen once in onCreate and applied again on every resume.
 */
package com.talmezo.rope;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.talmezo.billing.util.IabHelper;
import com.talmezo.common.KaniAdProviderReader;
import com.talmezo.common.KaniAnalytics;
import com.talmezo.common.KaniBillingListener;
import com.talmezo.common.MinLevel14;
import com.talmezo.common.VersionHack;
import com.savegame.SavesRestoringPortable;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxEditText;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class RopeMainNew extends Cocos2dxActivity{
    /**
     * These flags are read in onCreate to decide which helpers to build. ANALYTICS_ENABLED is also
     * read again in onStart and onStop, so changing it later affects reporting but not which
     * helpers exist.
     */
    public static boolean ANALYTICS_ENABLED = true;
    public static boolean ADS_ENABLED = true;
    public static boolean TAPJOY_ENABLED = true;
    public static boolean FABO_ENABLED = true;
    public static boolean KANIADS_ENABLED = true;
    public static boolean BILLING_ENABLED = true;

    public static int gameStartedAmount = 0;

    private KaniAds mKaniAds;
    private KaniFacebook mFacebook;
    private KaniAdmob mAdMob;

    /**
     * Both static references are assigned in onCreate, so they always point at the most recently
     * created activity and are null until the first onCreate.
     */
    public static Rope mOldRopeMain;
    public static RopeMainNew mMainRope;

    public KaniBillingListener mBillingListener;
    private SpecialOffer mSpecialOffer;
    
    KaniAnalytics mAnalytics;

    public static String mVersion;
    public static String mModel;

    private Cocos2dxGLSurfaceView mGLView;

    /**
     * The Handler is created while the activity is constructed, so it binds to that thread's
     * Looper and runs posted runnables on the UI thread.
     */
    private Handler mUIStuffHandler = new Handler();
    
    static {
        // Loading happens when the class is initialised, before any instance exists, so the native
        // code is available to the Cocos2d-x setup in onCreate.
        System.loadLibrary("game");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        // Runs before super.onCreate, so it comes ahead of the Cocos2d-x setup performed there.
        SavesRestoringPortable.DoSmth(this);
        super.onCreate(savedInstanceState);
        
        // The key is assigned before the KaniBillingListener is constructed further down, so it is
        // already in place when billing is set up.
        IabHelper.mSignatureBase64 = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAgPoD6McXBML2gQqBdyH1R7mfCueKthUI5CMbQX77hKvsqVcW53t0RtdBJYYxfIhh/WOzsPVlISyuguHJUfjafpGwG46Zm2Y0LPnU1Xsv9sA8iqqmTzgezAV9DYS/fJDxTwRwLsMZejoI53X3TVrEO8CkR3bVKEnqvhLT9uBaSUJW4N7mSgYihwINiQcOHwssJGqU/jD0HT+eJZiBTCztyKkxyzzYCoHmPIuCXUcs7Mn0TDJjDhseAkHhHs63tr7w400KhRLqT4lY3ja+jL3PzH0WH0zqyfs1gljVyMJhk9kINXw56EwfOZ4VchKa6DNHNgUvQ2RpcPRzNipPwagBlQIDAQAB";

        mOldRopeMain = new Rope(this);
        mMainRope = this;
        String packageName = getApplication().getPackageName();
        super.setPackageName(packageName);

        setContentView(R.layout.game_demo);

        mGLView = (Cocos2dxGLSurfaceView) findViewById(R.id.game_gl_surfaceview);
        // Connects the Cocos2dxEditText to the GL view so that text entry can be routed through
        // it.
        mGLView.setTextField((Cocos2dxEditText) findViewById(R.id.textField));
        
        setImmersiveModeOnIfPossible(this);

        // If any step throws, the remaining steps are skipped. For example, if the KaniAdmob
        // constructor fails, billing, the special offer and KaniAds are never created. Their
        // fields stay null, which is why every lifecycle method checks them.
        try{
            mVersion = VersionHack.getVersion(this);
            mModel = VersionHack.getDeviceModel();
            
            if(ANALYTICS_ENABLED){
                // The static tracker is assigned before KaniAnalytics is constructed, so the
                // tracker already exists during that construction.
                KaniAnalytics.mGoogleTracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.analytics);
                new KaniAnalytics(this);
            }
            
            if(FABO_ENABLED){
                mFacebook = new KaniFacebook(this,
                    savedInstanceState);
            }
    
            if(ADS_ENABLED){
                KaniAdProviderReader.requestAdProviders(this);
                mAdMob = new KaniAdmob(this, this, (RelativeLayout) findViewById(R.id.ADLayout));
            }
            if(BILLING_ENABLED) {
                mBillingListener = new KaniBillingListener(this);
                // The SpecialOffer constructor already starts one fetch, and onResume starts
                // another. Its in-progress flag drops the second fetch while the first is still
                // running.
                mSpecialOffer = new SpecialOffer(mBillingListener);
            }
    
            if(KANIADS_ENABLED){
                mKaniAds = new KaniAds(this);
            }
        } catch(Exception exc){
            System.out.println("Failed to start rope: " + exc.toString());
            Toast.makeText(this, "Failed to start rope: " + exc.toString(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if(ANALYTICS_ENABLED){
            GoogleAnalytics.getInstance(this).reportActivityStart(this);
        }
        
        if(mBillingListener != null){
            mBillingListener.onStart();
        }
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); //keep screen alive
    }

    @Override
    public void onStop() {
        super.onStop();
        if(ANALYTICS_ENABLED){
            GoogleAnalytics.getInstance(this).reportActivityStop(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // mGLView is set outside the try block, so it exists whenever onCreate has completed.
        mGLView.onPause();
        if(mFacebook != null){
            mFacebook.getFaboHelper().onPause();
        }
        if(mAdMob != null){
            mAdMob.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        System.out.println("onResume 1.");
        mGLView.onResume();
        System.out.println("onResume 2.");
        if(mFacebook != null){
            System.out.println("onResume 3.");
            mFacebook.getFaboHelper().onResume();
        }
        if(mBillingListener != null){
            mBillingListener.onResume();
        }
        if(mAdMob != null){
            mAdMob.onResume();
        }
        
        // Re-applies the mode chosen in onCreate, because the system bars can reappear while the
        // activity is in the background.
        if(mImmersiveModeOn){
            MinLevel19.restoreTransparentBars();
        } else {
            setUILowFlagIfPossible(getWindow().getDecorView());
        }
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); //keep screen alive

        // Re-checks the offer server on every resume, so a change on the server shows up after the
        // app returns to the foreground.
        if(mSpecialOffer != null){
            mSpecialOffer.fetchServerData();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
        Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(mFacebook != null){
            // The Facebook session handles the result before the helper does. Billing receives the
            // same result afterwards.
            mFacebook.getFaboSession().onActivityResult(this, requestCode,
                resultCode, data);
            mFacebook.getFaboHelper().onActivityResult(requestCode, resultCode,
                data);
        }
        if(mBillingListener != null){
            mBillingListener.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(mFacebook != null){
            mFacebook.getFaboHelper().onDestroy();
        }
        if(mBillingListener != null){
            mBillingListener.onDestroy();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
        if(mFacebook != null){
            mFacebook.getFaboHelper().onSaveInstanceState(savedState);
        }
    }

    public String getDeviceID() {
        return mOldRopeMain.getDeviceID();
    }
    public boolean mImmersiveModeOn = false;
    /**
     * SDK 19 and above uses immersive mode only when translucent bars are available. SDK 14 to 18
     * keeps the low-profile flag on with immersive mode off. For example, on SDK 16
     * keepUIFlagLowProfileOn runs and mImmersiveModeOn becomes false. Below 14, nothing is applied
     * and the field stays false.
     */
    public void setImmersiveModeOnIfPossible(Activity act){
        if(android.os.Build.VERSION.SDK_INT >= 19){
            mImmersiveModeOn = MinLevel19.areTranslucentBarsAvailable(act);
            if(mImmersiveModeOn){
                MinLevel19.setImmersiveModeOn(act);
            }
        } else {
            if(android.os.Build.VERSION.SDK_INT >= 14){
                MinLevel14.keepUIFlagLowProfileOn(act);
            }
            mImmersiveModeOn = false;
        }
    }
    private Runnable mRestoreUILowFlag = new Runnable(){
        @Override
        public void run(){
            setUILowFlagIfPossible(getWindow().getDecorView());
        }
    };
    /**
     * The pending run is removed before posting, so several calls within 500 ms leave a single run
     * 500 ms after the last call.
     */
    public void restoreUILowFlagDelayed(){
        try{
            mUIStuffHandler.removeCallbacks(mRestoreUILowFlag);
            mUIStuffHandler.postDelayed(mRestoreUILowFlag, 500);
        } catch (Exception exc){
            exc.printStackTrace();
        }
    }
    /**
     * Does nothing below SDK 14. Otherwise it applies the flag to the root view, and a null view
     * is passed on as null.
     */
    public static void setUILowFlagIfPossible(View view){
        if(android.os.Build.VERSION.SDK_INT >= 14){
            if(view != null){
                View v = view.getRootView();
                MinLevel14.setUIFlagLowProfile(v);
            } else {
                MinLevel14.setUIFlagLowProfile(null);
            }
        }
    }
}
