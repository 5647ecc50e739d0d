/*
 * Connects a native game engine to Facebook login and to an HTTP score server. Static entry points
 * store their arguments in static fields and post integer codes to mHandler;
 * handleMessageFromHandler then runs the matching instance action. Score publishing, score-list
 * fetching, achievement posting and picture downloads each run on their own new thread and report
 * results back through the native methods. A ProgressDialog is shown and hidden by message, and
 * dismissing it stops fetched scores from reaching the engine. The constructor must run first,
 * because it sets mThis and mHandler, and every static entry point except currentlyLogged checks
 * or uses them.
 */
package com.talmezo.rope;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;
import com.talmezo.common.IMessageHandler;
import com.talmezo.common.L;
import com.talmezo.common.WeakHandler;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Acts as the loading dialog's dismiss listener and as the target of the handler built in the
 * constructor, so one instance ties the dialog, the message codes and the Facebook session
 * together.
 */
public class KaniFacebook implements DialogInterface.OnDismissListener, IMessageHandler 
{
	//==============        CONSTANTS        ================
	public static KaniFacebook mThis = null;
	/**
	 * Created with the session status callback and returned by getFaboHelper.
	 */
	private static UiLifecycleHelper mFaboHelper = null;
	/**
	 * Written inside the Graph callback in getUserIdAndName and read by the worker threads and by
	 * getUserID, hence volatile; null means the id has not been fetched yet, and logoutUser resets
	 * it to null.
	 */
	private static volatile String mUserId = null;
	private static volatile String mUserName = null;
	/**
	 * Returned by getUserID in place of a Facebook id whenever no session is open.
	 */
	private static volatile String mDeviceId = null;
	/**
	 * Allows the publish-permission dialog to be requested only once until a request* entry point
	 * sets this back to true.
	 */
	private static boolean mShouldAskForPermissions = true;
	/**
	 * Set when the publish-permission dialog is requested and cleared by permissionCallback; the
	 * requestScores thread polls it every 50 ms.
	 */
	private static volatile boolean mWaitingForPermissionsDialog = false;
	
	/**
	 * Base URL; the fetch and publish script names below are appended to it.
	 */
	private final String mScoreServer = "https://scores.example/score/rope/";
	private final String mFetchPhp = "fetch_scores2.php";
	private final String mPublishPhp = "publish_score3.php";
	/**
	 * Read permissions asked for at login; publish_actions is requested separately, and only when
	 * a score is published or fetched.
	 */
	final List<String> PERMISSIONS_READ = Arrays.asList("public_profile", "user_friends");
	final List<String> PERMISSIONS_PUBLISH= Arrays.asList("publish_actions");
	private final String mAppId = "YOUR_FACEBOOK_APP_ID";

	//==============  Messages sent from other threads ================
	private static final int ACTION_LOGIN = 0;
	/**
	 * Codes from here up to LOADING_HIDE are posted by this class's own static methods and handled
	 * in the same switch as the engine codes below.
	 */
	private static final int ACTION_LOGOUT = 1;
	/**
	 * Values from 100 upward keep these codes apart from the engine codes, which share the switch
	 * in handleMessageFromHandler.
	 */
	private static final int TOAST = 100;
	private static final int LOADING_SHOW = 101;
	private static final int LOADING_HIDE = 102;
	
	//==============  Messages sent from JNI ================
	private static final int FB_SIGNIN = 0;
	/**
	 * FB_SIGNIN and FB_SIGNOUT are sent to native code through actionComplete, not posted to the
	 * handler.
	 */
	private static final int FB_SIGNOUT = 1;
	/**
	 * Equal to ACTION_REQUEST, so the code posted by inviteFriends lands in the ACTION_REQUEST
	 * case. FB_LIKE_US and ACTION_LIKE_US pair up the same way at 20.
	 */
	private static final int FB_INVITE_FRIENDS = 10;
	private static final int ACTION_REQUEST = 10;
	private static final int FB_LIKE_US = 20;
	private static final int ACTION_LIKE_US = 20;
	private static final int FB_PUBLISH_ACHIEVEMENT = 30;
	private static final int FB_PUBLISH_SCORE = 40;
	/**
	 * The failure codes 39 and 49 are sent to native code only, through actionComplete.
	 */
	private static final int FB_PUBLISH_SCORE_FAILED = 39;
	/**
	 * These three codes are both handler cases and the list selectors that requestScores maps to a
	 * server mode.
	 */
	private static final int FB_FETCH_FRIEND_SCORES = 41;
	private static final int FB_FETCH_GLOBAL_BEST_SCORES = 42;
	private static final int FB_FETCH_GLOBAL_OWN_STANDING_SCORES = 43;
	private static final int FB_FETCH_SCORES_FAILED = 49;
	
	//==============       VARIABLES         ================
	private static WeakHandler mHandler = null;
	private Activity mMainActivity = null;
	private SharedPreferences mPrefs = null;
	private ProgressDialog mLoadingDlg = null;
	/**
	 * Worker threads write this field before posting TOAST, and the TOAST case shows whatever
	 * value the field holds when that case runs.
	 */
	private String mToastMsg = null;
	/**
	 * Set by publishUserScore and the request* entry points and read when the handler runs. In
	 * requestScores, a value above zero makes the score get published before the list is fetched.
	 */
	static private int mScoreToBePublished = 0;
	/**
	 * Text that the LOADING_SHOW case puts in the dialog.
	 */
	static private String mLoadingMsg = null;
	static private int mAchievementToBePublished = 0;
	/**
	 * Checksum passed along with mScoreToBePublished; the values "-1" and "-2" make
	 * publishScoreImpl compute its own checksum.
	 */
	static private String mScoreChecksum = null;
	/**
	 * Set on the first OPENED state, so later OPENED callbacks refetch the ids without sending
	 * FB_SIGNIN again.
	 */
	public static boolean mLoggedInReported = false;
	
	// Prevents reporting scores to the game engine after the loading dialog has been dismissed.
	boolean mDoNotReportScoresToEngine = false; 
	
	
	//==============    Facebook Functions     ============================
	//=======================================================================	
	public KaniFacebook(Activity act, Bundle savedInstanceState)
	{
		mMainActivity = act;
		// getUniqueDeviceID casts the activity to RopeMainNew, so any other Activity type throws
		// ClassCastException here.
		mDeviceId = getUniqueDeviceID();
		mThis = this;
		
		// The helper is built with the session status callback, so its session state changes reach
		// callback below.
		mFaboHelper = new UiLifecycleHelper(act, callback);
		mFaboHelper.onCreate(savedInstanceState);
		
		mLoadingDlg = new ProgressDialog(act);		
		// Any dismissal of the dialog runs onDismiss, which blocks score reporting and hides the
		// native score table.
		mLoadingDlg.setOnDismissListener(this);
		// Starts true, so no score list reaches the engine until a fetch case in
		// handleMessageFromHandler clears the flag.
		mDoNotReportScoresToEngine = true;
		
		
		mPrefs = act.getPreferences(Context.MODE_PRIVATE);
		mPrefs.getString("access_token", null);
		mPrefs.getLong("access_expires", 0);
		
		// Until this line runs, every static entry point that posts messages does nothing.
		mHandler = new WeakHandler(this);
		
		// With a session already open, the id and name are fetched now instead of waiting for the
		// status callback.
		if(Session.getActiveSession() != null && Session.getActiveSession().isOpened())
		{
			getAndSetUserIdsInBackground();
		}
	}
	
	//=======================================================================	
	@SuppressWarnings("deprecation")
	public boolean checkAndRequestPublishPermissions()
	{
		// Returns true only when the active session already holds publish_actions. Otherwise the
		// method may start the permission request and return false without waiting for the grant.
		// Example: with no permission, the first call asks and returns false; a second call
		// returns false without asking again until a request* entry point resets
		// mShouldAskForPermissions.
		System.out.println("checkAndRequestPublishPermissions!");		
		
		boolean ok = false;
		if (Session.getActiveSession() == null)
		{
			// No session means no request can be made, so asking stays enabled for a later call.
			mShouldAskForPermissions = true;
			System.out.println("No active session!!!");
		}
		else if( !Session.getActiveSession().getPermissions().contains("publish_actions"))
		{
		        System.out.println("NO PUBLISH PERMISSION !!!! : "+ Session.getActiveSession().getPermissions().toString());
		        if (mShouldAskForPermissions) 
		        {
		        	// Set before the request starts, so the polling loop in requestScores sees it;
		        	// permissionCallback clears it.
		        	mWaitingForPermissionsDialog = true;
		        	Session.NewPermissionsRequest pr = new Session.NewPermissionsRequest(mMainActivity, PERMISSIONS_PUBLISH);
		        	pr.setCallback( permissionCallback );
		        	Session.getActiveSession().requestNewPublishPermissions(pr);
		        }
		        // Cleared whether or not a request was just made, so repeated calls do not reopen
		        // the dialog.
		        mShouldAskForPermissions = false;			
		}
		else 
		{
			mShouldAskForPermissions = false;
			ok = true;
			System.out.println("Publish permissions OK!");
		}
		return ok;
	}
	
	
	//=======================================================================
	private Session.StatusCallback callback = new Session.StatusCallback() 
	{
		//=======================================================================
	    @Override
	    public void call(Session session, SessionState state, Exception exception) 
	    {
	        // Only the OPENED state is acted on; closed and failed states are ignored here.
	        if (state == SessionState.OPENED)
	        {
	        	if(!mLoggedInReported)
	        	{
	        		mLoggedInReported = true;
	        		actionComplete(FB_SIGNIN);
	        	}
	        	getAndSetUserIdsInBackground();
	        }
	    }
	};
	
	private Session.StatusCallback permissionCallback = new Session.StatusCallback() 
	{
		//=======================================================================
	    @Override
	    public void call(Session session, SessionState state, Exception exception) 
	    {
	    	// Any callback ends the wait, whether or not the permission was granted, so the caller
	    	// must check the permissions again.
	    	mWaitingForPermissionsDialog = false;
	    }
	};
	
	public Session getFaboSession()
	{
		// Returns the SDK's global active session, which may be null before any login.
		return Session.getActiveSession();
	}
	
	public UiLifecycleHelper getFaboHelper()
	{
		return mFaboHelper;
	}

	//=======================================================================
	class GetAndSetIDsTask extends AsyncTask<Void, Void, Void> 
	{
		private Exception exception;

	    @Override
	    protected Void doInBackground(Void... params) 
	    {
	        try 
	        {
	        	// Moves the blocking Graph request off the thread that asked for it.
	        	getAndSetUserIdsImpl();
	        } 
	        catch (Exception e) 
	        {
	            this.exception = e;
	        }
			return null;
	    }

	    protected void onPostExecute() 
	    {
	    }
	}
		
	public void getAndSetUserIdsInBackground()
	{
		// Runs the task with a single null argument, which doInBackground ignores.
		new GetAndSetIDsTask().execute(new Void[]{null});
	}
	
	
	
	//=======================================================================
	public void getAndSetUserIdsImpl()
	{
		try 
		{
			// Only a missing id starts a fetch; a missing name alone does not.
			if(mUserId == null)
			{
				getUserIdAndName();
			}
		} 
		catch (Exception e) 
		{			
			Toast.makeText(mMainActivity, "Failed to login Facebook", Toast.LENGTH_LONG).show();
			System.out.println("Failed to get userid");
			e.printStackTrace();
		}
	}
	
	//=======================================================================
	public void authorizeUser()
	{
		// The true argument allows the login UI to be shown; the result arrives through callback.
		Session.openActiveSession(mMainActivity, true, PERMISSIONS_READ, callback);
	}
	
	//=======================================================================
	private void logoutImpl()
	{
		if(Session.getActiveSession() != null)
		{
			// Closes the session and clears its cached token, so the next authorize call has to
			// log in again.
			Session.getActiveSession().closeAndClearTokenInformation();
		}
		// Overwrites the stored token and expiry in the activity's private preferences.
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putString("access_token", null);
		editor.putLong("access_expires", 0);
		editor.commit();		
		
		// Hides the dialog that logout() showed before it posted ACTION_LOGOUT.
		mHandler.sendEmptyMessage(LOADING_HIDE);
		
		mToastMsg = L.getText("fabologgedouttoast");
		mHandler.sendEmptyMessage(TOAST);
		// FB_SIGNOUT reaches native code before logoutUser clears mUserId and mUserName.
		actionComplete(FB_SIGNOUT);
	}

	//=======================================================================
	public void logoutUser()
	{
		logoutImpl();
		// Clearing the cached id makes the next publish or fetch request it again from the Graph
		// API.
		mUserId = null;
		mUserName = null;
	}
	
	
	//=======================================================================	
	public void invokeFriendRequestDialog()
	{
		try
		{
		    Bundle params = new Bundle();
		    params.putString("message", L.getText("faborequest"));
	
		    WebDialog requestsDialog = (
		        new WebDialog.RequestsDialogBuilder(mMainActivity,
		                Session.getActiveSession(), 
		                params))
		            .setOnCompleteListener(new WebDialog.OnCompleteListener() 
		            {
		
		                @Override
		                public void onComplete(Bundle values, FacebookException error) 
		                {
		                    // The request counts as done only when the dialog returns a request id
		                    // and no error; cancelling sends nothing to native code.
		                    if (values != null) 
		                    {
		                        String requestId = values.getString("request");
		                        if (error == null && requestId != null)
		                        {
		                        	actionComplete(ACTION_REQUEST);
		                        }
		                    }
		                }
		
		            })
		            .build();
		    requestsDialog.show();
		}
		catch (Exception exc)
		{
			// Failures while building or showing the dialog, such as having no active session, are
			// only printed.
			exc.printStackTrace();
		}
	}
	
	
	//=======================================================================
	public void likeUsAtFacebook()
	{
		// Opens the page in whichever app handles ACTION_VIEW for web links.
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/ExampleStudio"));
		mMainActivity.startActivity(browserIntent);
	}
	
	
	//=======================================================================
	public void publishAchievement(final int _achievementNum)
	{
    	// The request uses the static mAchievementToBePublished, which publishUserAchievement sets
    	// before posting the code that leads here.
    	Runnable r = new Runnable() {
            public void run() {
            	try 
        		{
        			if(mUserId == null)
        				getUserIdAndName();
        			
        			// The token stays empty when no session is open, and the request is still
        			// sent.
        			String accessToken = "";
        			if(Session.getActiveSession() != null && Session.getActiveSession().isOpened())
        			{
        				accessToken = Session.getActiveSession().getAccessToken();
        			}
        			
    				URL url = new URL("https://scores.example/score/rope/achievements/complete_achievement.php?access_token="+ accessToken + "&uid="+mUserId+"&achievement=" + mAchievementToBePublished);
    				URLConnection conn = url.openConnection();
    				conn.setDoInput(true);
    				InputStream	inStream = conn.getInputStream();
    				BufferedReader in = new BufferedReader(new InputStreamReader(inStream));

    				try
    				{
    					String result;
    					// Reply lines are only printed, so any reply that can be read counts as
    					// success.
    					while((result = in.readLine()) != null)
    					{
    						System.out.println("Result: " + result);
    					}
    				}
    				finally
    				{
    					if (in != null) in.close();
    				}
    				
    				// On success the dialog is hidden, a toast is posted, and the achievement
    				// number is reported to native code.
    				mHandler.sendEmptyMessage(LOADING_HIDE);
    				
    				mToastMsg = L.getText("success");
    				mHandler.sendEmptyMessage(TOAST);
    				actionCompleteWithUserdata(FB_PUBLISH_ACHIEVEMENT, mAchievementToBePublished);
        		}
        		catch (Exception e) 
        		{            
        			// On failure only the dialog is hidden; native code gets no failure code.
        			mHandler.sendEmptyMessage(LOADING_HIDE);
    				System.out.println("Unable to publish: " + e.toString());            
        		}
	         }
	     };

	     Thread t = new Thread(r);
	     t.start();
	}
	

	
	//=======================================================================
	public int publishScoreImpl(int _score, String checksumParam, String c1, String c2)
	{
		 // Returns 1 when the server accepts the score, -2 when it rejects it, -3 on an I/O error,
		 // -4 when the reply is empty, and -5 when the user is unknown or the URL cannot be built.
		 // A null checksumParam throws at equals below and also ends in -5.
		 BufferedReader resultIn = null;
		 URL url;
		 try 
	     {
			if(mUserId == null || mUserName == null)			
				getUserIdAndName();
			
			String checksum = checksumParam;
			// "-1" and "-2" are the placeholder strings getUserID returns, so once the real id is
			// known the checksum is recomputed natively with version 2.
			if(mUserId != null && (checksum.equals("-2") || checksum.equals("-1")))
			{
				checksum = calculateCheckSum(mUserId, _score, 2);
			}
			
			if(mUserId == null || mUserName == null)
			{
				//FAIL
				mToastMsg = L.getText("fabouploadfailed");
				mHandler.sendEmptyMessage(TOAST);
				actionComplete(FB_PUBLISH_SCORE_FAILED);
				return -5;
			}
				
			// Encodes the name and strips the list separators, so the name cannot break the
			// score-list format the fetch parses.
			String tmpName = cleanUsersName(mUserName);
			
			String accessToken = "";
			if(Session.getActiveSession() != null && Session.getActiveSession().isOpened())
			{
				accessToken = Session.getActiveSession().getAccessToken();
			}			
			
			// The score, token, id, cleaned name, checksum and the c1 and c2 values are sent as
			// query parameters of a GET request.
			url = new URL(mScoreServer + mPublishPhp + "?score=" + _score + "&access_token=" + accessToken + "&faboid=" + mUserId + "&faboname="+tmpName +"&version=2" + "&checksum=" +checksum + "&c1="+c1+"&c2="+c2);
			
			// The access token is masked in the printed url
			System.out.println("url: " + url.toString().replace("access_token=" + accessToken, "access_token=***"));
		}
		catch (Exception exc)
		{
			mToastMsg = L.getText("fabouploadfailed");
			mHandler.sendEmptyMessage(TOAST);
			actionComplete(FB_PUBLISH_SCORE_FAILED);
			return -5;
		}
		
		try
		{
			URLConnection conn = url.openConnection();
			conn.setDoInput(true);
			InputStream	inStream = conn.getInputStream();
			resultIn = new BufferedReader(new InputStreamReader(inStream));
	
			// Only the first line of the reply is checked
			String result;
			while((result = resultIn.readLine()) != null)
			{
				System.out.println("Result: " + result);
				// Example: a reply of "0" shows the uploaded toast, sends FB_PUBLISH_SCORE with
				// the score to native code and returns 1, while "error" shows the failure toast
				// with "error" appended and returns -2.
				if(result.equals("1") || result.equals("0"))
				{
					mToastMsg = L.getText("faboscoreuploaded");
	
					mHandler.sendEmptyMessage(TOAST);
					
					actionCompleteWithUserdata(FB_PUBLISH_SCORE, _score);

					return 1;
				}
				else
				{
					mToastMsg = L.getText("fabouploadfailed") + " " + result;
					mHandler.sendEmptyMessage(TOAST);
					actionComplete(FB_PUBLISH_SCORE_FAILED);
					return -2;				
				}
			}
			
			//If it came down here, we didn't get a valid reply from the server
			return -4;
		}
		catch (MalformedURLException e)
		{
			// These two catches return -3 and report failure to native code without showing a
			// toast.
			actionComplete(FB_PUBLISH_SCORE_FAILED);     			
			e.printStackTrace();
			return -3;
		} catch (IOException e) {
			actionComplete(FB_PUBLISH_SCORE_FAILED);
			e.printStackTrace();
			return -3;
		}
		finally
		{
			// Closes the reader on every path out of the try, including the early returns inside
			// the loop.
			try {
				if(resultIn != null)
				{
					resultIn.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	//=======================================================================
	private String cleanUsersName(String tmpName)
	{
		// Example: "Jo Ann_B" is encoded to "Jo+Ann_B" and then stripped to "Jo+AnnB". A ';' only
		// survives into the replace step when encoding has failed, because the encoder turns ';'
		// into an escape.
		String retval = tmpName;
		try
		{
			retval = URLEncoder.encode(tmpName, "UTF-8");
		}
		catch(Exception cannotDecode)
		{
			cannotDecode.printStackTrace();
		}
		
		//Assure that some kind of string is returned
		if(retval == null)
		{
			// A null name makes encoding throw and leaves retval null, so this fixed name is sent
			// instead.
			retval = "name";
		}
		
		//Remove ';' and '_' as they are used as separators in the score lists
		if(retval.contains(";")) 
		{
			retval = retval.replace(";", "");
		}
		if(retval.contains("_"))
		{
			retval = retval.replace("_", "");
		}		
		return retval;
	}
	
	//=======================================================================
	public void publishScore(final int _score, final String checksum, final String c1, final String c2)
	{
    	// Runs on a new thread. The score is published only if the permission is already held;
    	// otherwise the permission dialog may open, and nothing is published or reported.
    	Runnable r = new Runnable() 
    	{
            public void run() 
            {
            	try 
        		{
            		boolean state = checkAndRequestPublishPermissions();
            		if(state)
            		{
            			publishScoreImpl(_score, checksum, c1, c2);
            		}
        		} 
        		catch (Exception fboFailure) 
        		{
        			// Catches failures from the permission check; failures inside publishScoreImpl
        			// are reported there.
        			actionComplete(FB_PUBLISH_SCORE_FAILED);
        		}
            }
	     };
	
	     Thread t = new Thread(r);
	     t.start();
	}
	
	
	/**
	 * Serialized score list built by the fetch thread and passed to scoreDataAcquired.
	 */
	private String mTmpFriendScores = null;
	/**
	 * Server list mode: 0 is global best, 1 is own global standing, and 2 is friends.
	 */
	private int mServerScoreMode = 0;
	/**
	 * Maps the list code to a server mode; any code other than the friends and global-best codes
	 * falls through to mode 1.
	 */
	public void requestScores(final int scoreListNumber, final int scoreToBePublished, final String scoreChecksumForPublish)
	{
		if(scoreListNumber == FB_FETCH_FRIEND_SCORES)
		{
			mServerScoreMode = 2; //modo de fetch_scores2.php que te devuelve una lista de tus amigos
		}
		else if(scoreListNumber == FB_FETCH_GLOBAL_BEST_SCORES)
		{
			mServerScoreMode = 0; //Modo que devuelve lo mejores puntos
		}
		else
		{
			mServerScoreMode = 1; //Modo que devuelve tus mejores posiciones en el ranking global
		}
		

    	Runnable r = new Runnable() {
            public void run() {
            	try
        		{            
            		checkAndRequestPublishPermissions();
            		// Blocks only this worker thread, polling until permissionCallback clears the
            		// flag; if the callback never arrives, the loop does not end.
            		while(mWaitingForPermissionsDialog)
            		{
            			try 
            			{
							Thread.sleep(50);
						} 
            			catch (InterruptedException e) 
						{
							e.printStackTrace();
						}
            		}
            		//Check again after waited for the dialog if was opened
            		boolean state = checkAndRequestPublishPermissions();
            		// When a score is waiting, it is published first; any result that is not
            		// positive, including -10 for a missing permission, aborts the fetch through
            		// the catch below.
            		if(scoreToBePublished > 0)
        			{
            			int success;
						if(state)
						{
            				success = publishScoreImpl(scoreToBePublished, scoreChecksumForPublish, Rope.C1, Rope.C2);
						}
						else
						{
							success = -10;
						}
            			if(success > 0)
            			{
            				//All OK!
            			}
            			else
            			{
            				throw new RuntimeException("Failed to get scores.");
            			}
        			}

                	mTmpFriendScores = "";
                	
                	// Turns the server mode into the engine's storage slot: mode 0 becomes 1, mode
                	// 1 becomes 2, and mode 2 becomes 0.
                	final int mode = (mServerScoreMode ==0) ? 1 : (mServerScoreMode == 1 ? 2 : 0);
                	
                    ArrayList<ScoreData> scoreData = new ArrayList<ScoreData>();
                    scoreData.clear();
                	int connectionCounter = 0;
                    
                    // Fetches at most three times while the list is empty or its first name is
                    // shorter than two characters. Example: an empty first reply leads to a second
                    // attempt, and after the third attempt the loop goes on with whatever it has.
                    while ((scoreData.size() == 0 || scoreData.get(0).name == null || scoreData.get(0).name.length() < 2) && connectionCounter < 3)
                    {
                    	++connectionCounter;
                    	scoreData.clear();
                    	
						URL url;
						try {
	                    	if(mUserId == null) getUserIdAndName();
	                    	String accessToken = "";
	                    	if(Session.getActiveSession() != null && Session.getActiveSession().isOpened())
	                    	{
	                    		accessToken = Session.getActiveSession().getAccessToken();
	                    	}
							// The id may still be null here if the Graph request failed, and it is
							// then sent as the text "null".
							url = new URL(mScoreServer + mFetchPhp + "?access_token=" + accessToken + "&appid="+mAppId+"&faboid=" + mUserId + "&scores=" + mServerScoreMode + "&version=" + 2);
						} 
						catch(Exception anonymousfail)	
						{
							// A failure while building the URL ends the whole request as a fetch
							// failure.
							throw new RuntimeException("Dont fetch anonymous scores");
						}
						
						URLConnection conn = url.openConnection();
						conn.setDoInput(true);
						InputStream	inStream = conn.getInputStream();
						BufferedReader in = new BufferedReader(new InputStreamReader(inStream));

						try
						{
							String result;
							while((result = in.readLine()) != null)
							{
								// Entries are separated by ';' and fields by '_': name, id, score,
								// standing, and a guest flag where 1 means guest. Example:
								// "Ann_123_500_4_0" gives Ann, id 123, score 500, standing 4, not
								// a guest. Trailing empty entries are dropped by split.
								String[] results = result.split(";");
								for(int i =0; i < results.length; i++)
								{
									try
									{
										System.out.println("result i : " + results[i]);
										String[] data = results[i].split("_");
										
										ScoreData tmp = new ScoreData();
										tmp.name = data[0];
										tmp.id = data[1];
										tmp.score = data[2];
										tmp.standing = data[3];
										
										if(Integer.valueOf(data[4]) == 1)
										{
											tmp.guest = true;
										}
										else
										{
											tmp.guest = false;
										}
										
										scoreData.add(tmp);
									}
									catch (Exception exc)
									{
										System.out.println("Failed to get userdata: ");
										exc.printStackTrace();
										// An entry with fewer than five fields or a non-numeric
										// flag becomes an "Error" placeholder with score 999, so
										// one bad entry does not fail the whole list.
										ScoreData tmp = new ScoreData();
										tmp.name = "Error";
										tmp.id = "1";
										tmp.score = "999";
										tmp.standing = "999";
										scoreData.add(tmp);
									}
								} 		
								System.out.println("Result: " + result);
							}
						}
						finally
						{
							if (in != null) in.close();
						}
                    }
                	
                	//Sort this list by the scores because we cannot be sure its sorted
                	orderScoreArray(scoreData);
                	
                	//override standings with the position in the sorted list
                	if(mServerScoreMode == 2)
                	{
	                	// In friends mode, standings are renumbered 1, 2, 3 and so on in sorted
	                	// order, replacing the server's values.
	                	for(int i = 0; i < scoreData.size(); i++)
	                	{
	                		scoreData.get(i).standing = String.valueOf(i+1);
	                	}
                	}
                	
                	
                	
                	for(int i = 0; i < scoreData.size(); i++)
                	{
                    	// Example: Ann, 123, 500, standing 1 becomes "Ann_123_500_1_;". The guest
                    	// flag is not included in the string.
                    	mTmpFriendScores += scoreData.get(i).name+"_"+scoreData.get(i).id+"_"+scoreData.get(i).score+"_"+scoreData.get(i).standing+"_;";                		
                	}
                	
                	// Nothing is reported when the dialog was dismissed during the fetch, because
                	// onDismiss has set this flag.
                	if(!mDoNotReportScoresToEngine)
                	{
	                	scoreDataAcquired(mTmpFriendScores, mode);
	    				mHandler.sendEmptyMessage(LOADING_HIDE);

	                	//Read all the pictures after sending scores to native code
	                	findImagesForIds(scoreData, mode);
                	}
        			
        		}
        		catch (Exception e) 
        		{            
        			// Any failure, including a rejected publish or a failure while sorting, hides
        			// the dialog and sends FB_FETCH_SCORES_FAILED.
        			mHandler.sendEmptyMessage(LOADING_HIDE);
    				System.out.println("Unable to request scores: " + e.toString());
    				
    				actionComplete(FB_FETCH_SCORES_FAILED);
        		}
            }
	     };

	     Thread t = new Thread(r);
	     t.start();
	}
	
	
	/**
	 * Fields are kept as the server's strings; score is parsed to an integer only when sorting.
	 */
	class ScoreData
	{
		String name;
		String id;
		String score;
		String standing;
		boolean guest;
		
	}
	
	//=======================================================================
	private void orderScoreArray(ArrayList<ScoreData> fetchedValues)
	{
		// A score that is not an integer makes Integer.valueOf throw here, and requestScores then
		// reports a fetch failure.
		Collections.sort(fetchedValues, new Comparator<ScoreData>()
		{
		    @Override
		    public int compare(ScoreData d1, ScoreData d2) 
		    {
		        // Example: d1 at 500 and d2 at 800 gives 300, so d2 sorts first and the list runs
		        // from highest to lowest.
		        return (Integer.valueOf(d2.score) - Integer.valueOf(d1.score)); // Arrays are decreasing order
		    }
		});		
	}
	
	//=======================================================================
	public static void getUserIdAndName()
	{
		// Blocks the calling thread through executeAndWait, and the fields are set inside the
		// callback. A null user leaves the previous values untouched, and exceptions are only
		// printed.
		try
		{
			System.out.println("getUserIdAndName !!!!");
			
	    	Request.GraphUserCallback requCallback = new Request.GraphUserCallback() 
	    	{
	    		public void onCompleted(GraphUser user, Response response) 
	    		{
	    			if (user != null) 
	    			{
	    				mUserId = user.getId();
	    				mUserName = user.getName();
	    			}
	    		}
	    	};
	    	Request r = Request.newMeRequest(Session.getActiveSession(), requCallback);
	    	r.executeAndWait();
		}
		catch(Exception canReceiveRequest)
		{
			canReceiveRequest.printStackTrace();
		}
	}
	

	//=======================================================================
	private void findImagesForIds(ArrayList<ScoreData> ids, final int scoreType)
	{
		// Copies id, name, score and guest into new objects for the download thread; standing is
		// not copied.
		final ArrayList<ScoreData> tmpScoreData = new ArrayList<ScoreData>();
		for(int i = 0; i < ids.size(); i++)
		{
			ScoreData tmp = new ScoreData();
			tmp.id = ids.get(i).id;
			tmp.name = ids.get(i).name;
			tmp.score = ids.get(i).score;
			tmp.guest = ids.get(i).guest;
			tmpScoreData.add(tmp);
		}
		
    	Runnable r = new Runnable() 
    	{
            public void run()
            {
            	int tmpScoreType = scoreType;
            	// Downloads one picture at a time; a failed entry, including a null picture that
            	// throws on length, is skipped and the loop moves on to the next.
            	for(int i = 0; i < tmpScoreData.size(); i++)
            	{
                	try 
                	{
        				byte[] pictureArray = getSmallProfileImage(tmpScoreData.get(i).id, tmpScoreData.get(i).guest);
        				// The byte count and the score slot fill the last two arguments of the
        				// native call.
        				profilePictureAcquired(tmpScoreData.get(i).id, pictureArray, pictureArray.length, tmpScoreType);
                	} 
                	catch (Exception e) 
                	{
                		System.out.println("Unable to request picture: " + e.toString());
                	}
            	}
            }
	     };

	     Thread t = new Thread(r);
	     t.start();
	}
	
	private byte[] getSmallProfileImage(final String id, boolean guest) 
	{
	
		// Guest entries, and any retry after a GIF, use the default head image on the score
		// server; all other entries use the Graph square picture for the id.
		byte[] data = null;
		try
		{	
			boolean stupidGifFlag = false;
			boolean imageSuccessfullyAquired = true;
			do
			{
				URL url = null;
				if((guest || stupidGifFlag) == false)
				{
					url = new URL("https://graph.facebook.com/" + id + "/picture?type=square");
				}
				else
				{
					url = new URL("http://scores.example/score/rope/character_regular_head.jpg");
				}
				URLConnection conn = url.openConnection();
				int contentLength = conn.getContentLength();
	        
				InputStream raw = conn.getInputStream();
				InputStream in = new BufferedInputStream(raw);
	
	
				try
				{
					if (contentLength < 0)
					{
						//No length was given: the picture is read until its stream ends
						ByteArrayOutputStream whole = new ByteArrayOutputStream();
						for (int b; (b = in.read()) != -1; )
						{
							whole.write(b);
						}
						data = whole.toByteArray();
					}
					else
					{
						// With a known length, the method reads until the buffer is full or the
						// stream ends; an early end leaves the rest of the buffer as zeros.
						data = new byte[contentLength];
						int bytesRead = 0;
						int offset = 0;
						while (offset < contentLength) 
						{
							bytesRead = in.read(data, offset, data.length - offset);
							if (bytesRead == -1)
							{
								break;
							}
							offset += bytesRead;
						}
					}
				}
				finally
				{
					if (in != null) in.close();
				}
	        	
	        	//A GIF picture is not used -> fetch the default head image instead
	        	if(data.length > 3 && data[0] == 71 && data[1] == 73 && data[2] == 70) //this means 'GIF'
	        	{
		        	// Runs the loop again, this time with the default head image.
		        	imageSuccessfullyAquired = false;
		        	stupidGifFlag = true;
	        	}
	        	else
	        	{
		        	imageSuccessfullyAquired = true;
	        	}
			} while(imageSuccessfullyAquired == false);
	
		} 
		catch (Exception internetIssues) 
		{
			// On failure the method returns what the last completed read produced, or null if no
			// read finished.
			System.out.println("Error fetching image: "+internetIssues.toString());
		}
		
		return data;		
	}
	
	//=======================================================================
	public String getUniqueDeviceID()
	{
		// Requires the hosting activity to be a RopeMainNew.
		return ((RopeMainNew)mMainActivity).getDeviceID();
	}
	
	//=======================================================================
	public String getDeviceQuestName()
	{
		// Example: a random value of 0.5 gives 10000000 + 449999999, so the name is
		// "guest459999999"; results fall between 10000000 and 909999998.
		return "guest"+ String.valueOf(10000000 + (int)(Math.random()*899999999));
	}
	
	//=======================================================================
	@Override
	public void onDismiss(DialogInterface dialog)
	{
		//Loading has been dismissed, i.e. not gotten a server reply in time
		mDoNotReportScoresToEngine = true;
		// Tells native code to hide its score table, since the list will not arrive.
		forceHideScoreTable();
	}
	
	//=======================================================================
	@Override
	public void handleMessageFromHandler(Message msg) 
	{
		// Handles both the codes posted by the static entry points and the TOAST and loading codes
		// posted by worker threads.
		switch(msg.what)
		{
		case ACTION_LOGIN:
			authorizeUser();
			break;
		case ACTION_LOGOUT:
			logoutUser();
			break;
		case ACTION_REQUEST:
			invokeFriendRequestDialog();
			break;
		case ACTION_LIKE_US:
			likeUsAtFacebook();
			break;
			
		case FB_PUBLISH_ACHIEVEMENT:
			publishAchievement(mAchievementToBePublished);
			break;
			
		case FB_PUBLISH_SCORE:
			// Reads the static values that publishUserScore stored before posting this code.
			publishScore(mScoreToBePublished, mScoreChecksum, Rope.C1, Rope.C2);
			break;
			
		case FB_FETCH_FRIEND_SCORES:
			// Re-enables reporting for this fetch, unless the dialog is dismissed before the list
			// arrives.
			mDoNotReportScoresToEngine = false;
			requestScores(FB_FETCH_FRIEND_SCORES, mScoreToBePublished, mScoreChecksum);
			break;
			
		case FB_FETCH_GLOBAL_BEST_SCORES:
			mDoNotReportScoresToEngine = false;
			requestScores(FB_FETCH_GLOBAL_BEST_SCORES, mScoreToBePublished, mScoreChecksum);
			break;
			
		case FB_FETCH_GLOBAL_OWN_STANDING_SCORES:
			mDoNotReportScoresToEngine = false;
			requestScores(FB_FETCH_GLOBAL_OWN_STANDING_SCORES, mScoreToBePublished, mScoreChecksum);
			break;

		case TOAST:
			// Shows the value mToastMsg holds now, which a later worker may already have
			// overwritten.
			Toast toast = Toast.makeText(mMainActivity.getApplicationContext(), mToastMsg, Toast.LENGTH_SHORT);
			toast.show();
			break;
		case LOADING_SHOW:
			if(mLoadingDlg != null)
			{
				// Uses the text the poster stored in mLoadingMsg before posting LOADING_SHOW.
				mLoadingDlg.setMessage(mLoadingMsg);
				mLoadingDlg.show();
			}
			break;
		case LOADING_HIDE:
			if(mLoadingDlg != null && mLoadingDlg.isShowing())
			{
				// Hiding the dialog does not dismiss it, so onDismiss does not run and score
				// reporting stays enabled.
				mLoadingDlg.hide();
			}
			break;
		}
	}	
	
	
	//=======================================================================
	public native void actionComplete(int mAction);
	//=======================================================================
	public native void actionCompleteWithUserdata(int mAction, int userData);	
	//=======================================================================
	public native void scoreDataAcquired(String userNames, int indexWhereToStore);
	
	/**
	 * Called by publishScoreImpl with version 2 when the checksum it received is a placeholder.
	 */
	public native String calculateCheckSum( String id, int score, int version );

	/**
	 * Called once for each downloaded profile picture by the thread in findImagesForIds.
	 */
	public native void profilePictureAcquired( String id, byte[] pixelBufferArray, int width, int height );

	/**
	 * Called from onDismiss when the loading dialog is dismissed.
	 */
	public native void forceHideScoreTable();

	
	
	
	//==============    STATIC FUNCTIONS     ============================
	//=======================================================================	
	public static void authorize()
	{
		// Does nothing when the constructor has not run yet, as do the other posting entry points.
		if(mHandler != null)
		{
			System.out.println("Authorize!");
			mHandler.sendEmptyMessage(ACTION_LOGIN);
		}
	}
	
	//=======================================================================	
	public static void logout()
	{
		if(mHandler != null)
		{
			System.out.println("Logout!");
			mLoadingMsg = L.getText("loggingout");
			mHandler.sendEmptyMessage(LOADING_SHOW);
			// The calling thread pauses 150 ms between posting the dialog and posting the action.
			try{Thread.sleep(150);} catch(InterruptedException e){e.printStackTrace();}
			mHandler.sendEmptyMessage(ACTION_LOGOUT);
		}
	}	
	
	//=======================================================================	
	public static boolean currentlyLogged()
	{
		boolean retval = false;
		// Returns true only for an active session that is open; an exception while checking is
		// printed and gives false.
		if(Session.getActiveSession() != null) 
		{
			try
			{
				if(Session.getActiveSession().isOpened())
				{
					retval = true;
				}
			}
			catch(Exception logError)
			{
				System.out.println("currentlyLogged threw exception:");
				logError.printStackTrace();
			}
		}		
		return retval;
	}
	
	
	//=======================================================================	
	public static void inviteFriends()
	{
		if(mHandler != null)
		{
			System.out.println("Invite friends!");
			// Posts the value 10, which the handler treats as ACTION_REQUEST.
			mHandler.sendEmptyMessage(FB_INVITE_FRIENDS);
		}
	}
	
	//=======================================================================	
	public static void likeUs()
	{
		if(mHandler != null)
		{
			System.out.println("Like us!");
			mHandler.sendEmptyMessage(FB_LIKE_US);
		}
	}	
	
	//=======================================================================	
	public static void publishUserAchievement(int _achievementNum)
	{
		if(mHandler != null)
		{
			System.out.println("Publish an achievement: "+ _achievementNum);
			mLoadingMsg = L.getText("publishingachievement");
			// publishAchievement reads this static field, not its own argument.
			mAchievementToBePublished = _achievementNum;
			mHandler.sendEmptyMessage(LOADING_SHOW);
			try{Thread.sleep(150);} catch(InterruptedException e){e.printStackTrace();}
			mHandler.sendEmptyMessage(FB_PUBLISH_ACHIEVEMENT);
		}
	}	
	
	//=======================================================================	
	public static void publishUserScore(int _score, String _checksum)
	{
		if(mHandler != null)
		{
			System.out.println("Publish score: "+ _score + " with checksum: " + _checksum);
			mLoadingMsg = L.getText("publishingscore");
			mScoreToBePublished = _score;
			mScoreChecksum = _checksum;
			// Unlike the other publish and fetch entry points, this one posts no LOADING_SHOW.
			try{Thread.sleep(150);} catch(InterruptedException e){e.printStackTrace();}
			mHandler.sendEmptyMessage(FB_PUBLISH_SCORE);
		}
	}
	
	//=======================================================================	
	public static void requestScoresForFriends(int _score, String _checksum)
	{
		if(mHandler != null)
		{
			// Lets checkAndRequestPublishPermissions ask for the publish permission again during
			// this fetch.
			mShouldAskForPermissions = true; //give a try again to ask the permissions
			System.out.println("Requesting scores for friends!");
			mLoadingMsg = L.getText("fetchingdata");
			mScoreToBePublished = _score;
			mScoreChecksum = _checksum;
			mHandler.sendEmptyMessage(LOADING_SHOW);
			try{Thread.sleep(150);} catch(InterruptedException e){e.printStackTrace();}
			mHandler.sendEmptyMessage(FB_FETCH_FRIEND_SCORES);
		}
	}	
	
	//=======================================================================	
	public static void requestScoresForGlobalBest(int _score, String _checksum)
	{
		if(mHandler != null)
		{
			mShouldAskForPermissions = true; //give a try again to ask the permissions
			System.out.println("Requesting global best scores!");
			mLoadingMsg = L.getText("fetchingdata");
			mScoreToBePublished = _score;
			mScoreChecksum = _checksum;
			mHandler.sendEmptyMessage(LOADING_SHOW);
			try{Thread.sleep(150);} catch(InterruptedException e){e.printStackTrace();}
			mHandler.sendEmptyMessage(FB_FETCH_GLOBAL_BEST_SCORES);
		}
	}	
	
	//=======================================================================	
	public static void requestScoresForGlobalOwnStanding(int _score, String _checksum)
	{
		if(mHandler != null)
		{
			mShouldAskForPermissions = true; //give a try again to ask the permissions
			System.out.println("Requesting global own standing scores!");
			mLoadingMsg = L.getText("fetchingdata");
			mScoreToBePublished = _score;
			mScoreChecksum = _checksum;
			mHandler.sendEmptyMessage(LOADING_SHOW);
			try{Thread.sleep(150);} catch(InterruptedException e){e.printStackTrace();}
			mHandler.sendEmptyMessage(FB_FETCH_GLOBAL_OWN_STANDING_SCORES);
		}
	}	

	
	//=======================================================================	
	public static String getUserID()
	{
		// Returns "-1" before the constructor runs, the device id when no session is open, "-2"
		// while the Facebook id is still pending, and the Facebook id once it is known.
		String retval;
		
		if(mHandler != null)
		{
			System.out.println("Requesting own id");
			
			if(Session.getActiveSession() != null && Session.getActiveSession().isOpened())
			{
		        if(mUserId == null)
		        {
		        	// Each call made while the id is pending starts another background fetch.
		        	mThis.getAndSetUserIdsInBackground();
		        	retval = "-2";
		        }
		        else
		        {
		        	retval = mUserId;
		        }
			}
			else
			{
				retval = mDeviceId;
			}
		}		
		else
		{
			retval = "-1";
		}
		return retval;
	}
	
	
	//=======================================================================	
	public static void forceKillLoading()
	{
		if(mHandler != null)
		{
			// Only hides the dialog; it does not dismiss it, so reporting of scores is not
			// blocked.
			mHandler.sendEmptyMessage(LOADING_HIDE);
		}
	}

	
}
