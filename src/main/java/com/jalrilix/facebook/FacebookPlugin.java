/*
 * Connects the Facebook Android SDK to Lua game code. Login, logout, friend lists, link sharing,
 * game requests and app-request lookup or deletion each start an SDK call, and most report their
 * outcome to Lua through FacebookBridge as a result string. The host activity must call onCreate
 * first, because it initializes the SDK, creates the shared CallbackManager and registers the
 * login callback. The activity must also forward onActivityResult, or login, share and
 * game-request dialog results never reach their callbacks. Login runs from fbLogin, through the
 * SDK login screen or an existing token, into fetchUserInfo; on an exception there, a timer
 * retries login a limited number of times.
 */
package com.jalrilix.facebook;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;
import com.jalrilix.common.Cocos2dxActivityUtil;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.cocos2dx.lua.HeRummyActivity;
import org.json.JSONArray;
import org.json.JSONObject;

public class FacebookPlugin {
	private static final String TAG = FacebookPlugin.class.getSimpleName();
   
    /**
     * Single pending retry timer. reLogin replaces it and cancelTimer clears it, so at most one
     * scheduled retry exists through these methods.
     */
    private Timer loginTimer = null;
    /**
     * Number of failed fetchUserInfo attempts so far. It is compared against loginCount and set
     * back to zero only by the constructor and resetLoginCount.
     */
    private int curLoginCount = 0;
    /**
     * Upper bound on user-info attempts. With 3, the first two exceptions schedule a retry and the
     * third reports "failed".
     */
    private int loginCount = 3;
    /**
     * Delay in milliseconds before a retry calls fbLogin again, here 5000.
     */
    private int loginTimeout = 5 * 1000;

    /**
     * Created in onCreate and shared by the login, share and game-request callbacks. It stays null
     * until onCreate runs with a non-null activity.
     */
    private CallbackManager callbackManager = null;
    /**
     * Kept across activity recreation through the saved-state bundle; in the shown code it is set
     * to INVITABLE_FRIENDS and reset to NONE.
     */
    private enum PendingAction {
        NONE,
        LOGIN,
        INVITE,
        GET_REQUEST_ID,
        INVITABLE_FRIENDS,
        SHARE_FEED
    }
    private PendingAction pendingAction = PendingAction.NONE;
    /**
     * Bundle key under which onSaveInstanceState stores the enum name and onCreate reads it back.
     */
    private final String PENDING_ACTION_BUNDLE_KEY = "com.jalrilix.herummy:PendingAction";
    
    public FacebookPlugin() {
        this.curLoginCount = 0;
    }
    
    /**
     * Facebook登录
     */
    public void fbLogin() {
    	// With a cached token the login screen is skipped and user info is fetched directly;
    	// otherwise the SDK login result arrives in the callback registered in onCreate.
    	AccessToken tempAccessToken = AccessToken.getCurrentAccessToken();
        Log.d(TAG, "fbLogin, accessToken:" + tempAccessToken);
        if(tempAccessToken == null) {
            LoginManager.getInstance().logInWithReadPermissions(HeRummyActivity.getContext(), Arrays.asList("public_profile","user_friends", "email", "user_photos"));
        } else {
            fetchUserInfo(tempAccessToken);
        }
    }
    
    /**
     * Facebook登出
     */
    public void fbLogout() {
        Log.d(TAG, "fbLogout");
        // Clears the SDK's current token, so the next fbLogin shows the login screen again.
        LoginManager.getInstance().logOut();
    }
    
    /**
     * 邀请返回的好友列表上限数
     * @param num 要返回的好友列表数量上限
     */
    public void getFriends(String num){
    	// Without a current token nothing is requested and Lua gets no callback at all.
    	AccessToken tempAccessToken = AccessToken.getCurrentAccessToken();
        if (tempAccessToken != null) {
            Log.d(TAG, "getFriends, limit:"+num+", accessToken:" + tempAccessToken.getToken());
            pendingAction = PendingAction.INVITABLE_FRIENDS;
            GraphRequest request = GraphRequest.newGraphPathRequest(tempAccessToken,
                    "me/invitable_friends",
                    new GraphRequest.Callback() {
                        @Override
                        public void onCompleted(GraphResponse response) {
                            // Every failure path below sends the same "failed" string to Lua, so
                            // the Lua side cannot tell a Graph error, a non-200 status or a parse
                            // problem apart.
                            if(response.getError() != null) {
                                Log.e(TAG, "getFriends Error!! " + response.getError().getErrorMessage());
                                FacebookBridge.callLuaInviteFriendsInfo("failed", false);
                                return;
                            }
                            try {
                                // getConnection can throw or return null here; the outer catch
                                // turns either case into a "failed" report.
                                int code = response.getConnection().getResponseCode();
                                if(code == 200) {
                                    String rawStr = response.getRawResponse();
                                    try {
                                        JSONObject obj = new JSONObject(rawStr);
                                        JSONArray array = obj.getJSONArray("data");
                                        int count = array.length();
                                        JSONArray friendsArray = new JSONArray();
                                        for(int i=0; i<count; ++i) {
                                        	JSONObject tempObj = array.getJSONObject(i);
                                        	
                                        	// getJSONObject throws when an entry has no "picture"
                                        	// object, which sends the whole list to the inner
                                        	// catch and reports "failed" instead of a partial
                                        	// list.
                                        	JSONObject tempPictureObj = tempObj.getJSONObject("picture");
                                        	
                                        	// Each friend is reduced to id, name and, when
                                        	// present, picture url. For example, an entry whose
                                        	// picture.data.url is "u" becomes
                                        	// {"id":…,"name":…,"url":"u"}.
                                        	JSONObject tempFriendObj = new JSONObject();
                                        	tempFriendObj.put("id", tempObj.optString("id"));
                                        	tempFriendObj.put("name", tempObj.optString("name"));
                                        	
                                        	if (tempPictureObj != null) {
	                                        	JSONObject tempDataObj = tempPictureObj.optJSONObject("data");
	                                        	if (tempDataObj != null) {
	                                        		tempFriendObj.put("url", tempDataObj.optString("url"));
	                                        	}
                                        	} 
                                        	friendsArray.put(tempFriendObj);
                                        }
                                        FacebookBridge.callLuaInviteFriendsInfo(friendsArray.toString(), true);
                                    } catch (Exception e) {
                                        FacebookBridge.callLuaInviteFriendsInfo("failed", false);
                                    }
                                } else {
                                    FacebookBridge.callLuaInviteFriendsInfo("failed", false);
                                }
                            } catch (Exception e) {
                                Log.e(TAG, e.getMessage(), e);
                                FacebookBridge.callLuaInviteFriendsInfo("failed", false);
                            }
                        }
                    });
            // A null or empty num sends no limit parameter, so the server's default page size
            // applies; "10" would add limit=10.
            if(null != num && num.length() > 0) {
                Bundle params = new Bundle();
                params.putString("limit", num);
                request.setParameters(params);
            }
            // Runs off the calling thread; the callback above fires later with the response.
            request.executeAsync();
        }
    }
    
    /**
     * 分享朋友圈
     * @param linkStr 邀请朋友下载的链接
     */
    public void showShareDialog(String linkStr) {
        Log.i(TAG, "showShareDialog HeRummyActivity.getContext() == null : "+ (HeRummyActivity.getContext() == null));
        // The callback is registered before show so the result, delivered through onActivityResult
        // into callbackManager, reaches it.
        ShareDialog shareDialog = new ShareDialog(HeRummyActivity.getContext());
        shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                Log.d(TAG, "showShareDialog, result:" + result.toString());
                FacebookBridge.callLuaShareFeed("success", false);
            }

            @Override
            public void onCancel() {
                FacebookBridge.callLuaShareFeed("canceled", false);
            }

            @Override
            public void onError(FacebookException error) {
                Log.d(TAG, "showShareDialog, error.getMessage:" + error.getMessage());
                FacebookBridge.callLuaShareFeed("failed", false);
            }
        });

        // When the SDK reports the link dialog cannot show, nothing is displayed and Lua receives
        // no callback.
        if(ShareDialog.canShow(ShareLinkContent.class)) {
            // linkStr is parsed as a URI and becomes the shared link's content URL.
            ShareLinkContent linkContent = new ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse(linkStr))
                    .build();
            shareDialog.show(linkContent);
        }
    }
    
    
    /**
     * 邀请好友
     * @param objId 发起邀请的Id -- requestId
     * @param tos 被邀请的人的id,多个人id使用 , 分割
     * @param title 二行显示信息(被邀者)
     * @param message 首行显示信息(被邀者)
     */
    public void showGameRequestDialog(String objId, String tos, String title, String message) {
    	GameRequestDialog requestDialog = new GameRequestDialog(HeRummyActivity.getContext());
    	requestDialog.registerCallback(callbackManager,
                new FacebookCallback<GameRequestDialog.Result>() {
                    public void onSuccess(GameRequestDialog.Result result) {
                        // Recipient ids are joined with commas; for ["11","22","33"] the loop
                        // builds "11,22,33".
                        List<String> value = result.getRequestRecipients();
                        int size = value.size();
                        if(size > 0) {
                            String retVal = value.get(0);
                            for(int i=1; i<size; ++i) {
                                retVal = retVal + "," + value.get(i);
                            }
                            Log.d(TAG, "showGameRequestDialog, onSuccess, value:" + retVal);
                            FacebookBridge.callLuaInviteResult(retVal, true);
                        } else {
                            Log.d(TAG, "showGameRequestDialog, onSuccess");
                            // A success with no recipients is reported to Lua as "failed".
                            FacebookBridge.callLuaInviteResult("failed", true);
                        }
                    }

                    public void onCancel() {
                        Log.d(TAG, "showGameRequestDialog, onCancel");
                        FacebookBridge.callLuaInviteResult("canceled", true);
                    }

                    public void onError(FacebookException error) {
                        Log.d(TAG, "showGameRequestDialog, error.getMessage:" + error.getMessage());
                        FacebookBridge.callLuaInviteResult("failed", true);
                    }
                });
    	
        boolean canShow = GameRequestDialog.canShow();
        Log.d(TAG, "GameRequestDialog.canShow:" + canShow);
        if(canShow) {
            // tos is split on commas, so "11,22" becomes the recipient list ["11","22"]; objId
            // travels as the request's data payload.
            String[] list = tos.split(",");
            GameRequestContent content = new GameRequestContent.Builder()
                    .setMessage(message)
                    .setRecipients(Arrays.asList(list))
                    .setData(objId)
                    .setTitle(title)
                    .build();
            requestDialog.show(content);
        } else {
        	// When the dialog is unavailable, the user sees a toast and Lua receives no callback.
        	CharSequence errorHint = "GameRequestDialog.canShow() is false, dialog can not show";
            Toast.makeText(HeRummyActivity.getContext(), errorHint, Toast.LENGTH_LONG).show();
        }
    }
    
    
    /**
     * 获取一个requestId
     */
    public void getRequestId() {
        AccessToken tempAccessToken = AccessToken.getCurrentAccessToken();
        // Unlike getFriends, a missing token is reported to Lua as "failed".
        if(tempAccessToken == null) {
            FacebookBridge.callLuaGetRequestId("failed", true);
            return;
        }
        GraphRequest request = GraphRequest.newGraphPathRequest(tempAccessToken,
                "me/apprequests",
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        if(response.getError() != null) {
                            FacebookBridge.callLuaGetRequestId("failed", true);
                            return;
                        }
                        String rawStr = response.getRawResponse();
                        Log.d(TAG, "getRequestId, rawStr:"+rawStr);
                        try {
                            JSONObject object = new JSONObject(rawStr);
                            JSONArray datas = object.getJSONArray("data");
                            JSONObject results = new JSONObject();
                            // Only the first app request is read. An empty data array still
                            // succeeds and sends "{}" to Lua, so the Lua side must check for a
                            // missing requestId.
                            if(datas != null && datas.length() > 0) {
                                JSONObject data = datas.getJSONObject(0);
                                String tempRequestId = data.optString("id");
                                String tempRequestData = data.optString("data");
                                // putOpt skips null values, but optString returns an empty string
                                // for a missing key, so both keys are present whenever an entry
                                // exists.
                                results.putOpt("requestId", tempRequestId);
                                results.putOpt("requestData", tempRequestData);
                            }
                            FacebookBridge.callLuaGetRequestId(results.toString(), true);
                        } catch (Exception e) {
                            FacebookBridge.callLuaGetRequestId("failed", true);
                        }
                    }
                });

        request.executeAsync();
    }

    
    /**
     * 根据requestId删除request
     * @param requestId
     */
    public void deleteRequestId(String requestId) {
        AccessToken tempAccessToken = AccessToken.getCurrentAccessToken();
        // Without a token the delete is skipped silently; success or failure is only logged and
        // never reported to Lua.
        if(tempAccessToken == null) {
            return;
        }
        GraphRequest request = GraphRequest.newDeleteObjectRequest(tempAccessToken,
                requestId,
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        FacebookRequestError error = response.getError();
                        if(error != null) {
                            Log.d(TAG, "deleteRequestId, error=" + error.toString());
                            return;
                        }
                        String rawStr = response.getRawResponse();
                        Log.d(TAG, "deleteRequestId, rawStr=" + rawStr);
                    }
                });
        request.executeAsync();
    }

    
    /**
     * Called both after a fresh login and from fbLogin with a cached token. The /me response
     * object is only logged; the result sent to Lua is built from the access token itself.
     */
    private void fetchUserInfo(AccessToken accessToken) {
        Log.d(TAG, "fetchUserInfo, accessToken:" + accessToken);
        // Stops any scheduled retry so a timer cannot fire fbLogin again while this request is in
        // flight.
        cancelTimer();
        GraphRequest request = GraphRequest.newMeRequest(
                accessToken,
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(
                            JSONObject object,
                            GraphResponse response) {
                        Log.d(TAG, "newMeRequest, object:" + object);
                        if(response.getError() != null) {
                            Log.e(TAG, "fetchUserInfo Error!! " + response.getError().getErrorMessage());
                            // A Graph error sends the SDK's error message itself to Lua rather
                            // than a fixed status string.
                            FacebookBridge.callLuaLogin(response.getError().getErrorMessage(), false);
                            return;
                        }
                        try {
                            int code = response.getConnection().getResponseCode();
                            Log.d(TAG, "fetchUserInfo, code:"+code);
                            if(code == 200) {
                                Date expires = accessToken.getExpires();
                                String token = accessToken.getToken();
                                String fBid = accessToken.getUserId();

                                // Expiry is sent as milliseconds since the epoch from
                                // Date.getTime, giving JSON like {"exptime":…,"token":…,"fbId":…}.
                                long expirationTime = expires.getTime();
                                JSONObject results = new JSONObject();
                                results.put("exptime", expirationTime);
                                results.put("token", token);
                                results.put("fbId", fBid);
                                FacebookBridge.callLuaLogin(results.toString(), false);
                            } else {
                                FacebookBridge.callLuaLogin("failed", false);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Only exceptions, such as a failing getConnection or getResponseCode,
                            // lead to a retry; Graph errors and non-200 codes end at once without
                            // touching the counter.
                            curLoginCount += 1;
                            if(curLoginCount < loginCount) {
                                reLogin();
                            } else {
                                FacebookBridge.callLuaLogin("failed", false);
                            }
                        }
                    }
                });
        request.executeAsync();
    }

    public void onPause() {
        // Pause ends the app-event session that resume starts.
        AppEventsLogger.deactivateApp(HeRummyActivity.getContext());
    }

    public void onResume() {
        // App events are logged against HeRummyActivity's context, not the activity passed to
        // onCreate.
        AppEventsLogger.activateApp(HeRummyActivity.getContext());
    }

    public void onSaveInstanceState(Bundle outState) {
    	// Stores the enum by name so onCreate can rebuild it with valueOf.
    	if (outState != null && pendingAction != null) {
			outState.putString(PENDING_ACTION_BUNDLE_KEY, pendingAction.name());
		}
    }

    public void onCreate(Bundle savedInstanceState, Activity activity) {
        if(activity == null) {
            return;
        }
        // The SDK must be initialized before the CallbackManager and LoginManager are used below.
        FacebookSdk.sdkInitialize(activity);
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Log.d(TAG, "Login success, accessToken:" + loginResult.getAccessToken());
                // A success without a token ends silently, and Lua receives no login callback.
                if (loginResult.getAccessToken() == null){
                    return;
                }
                fetchUserInfo(loginResult.getAccessToken());
            }

            @Override
            public void onCancel() {
                Log.d(TAG, "Login Cancel!");
                // Cancel and error both clear the pending action before Lua is told. On error it
                // is cleared only for authorization failures, but Lua is told "error" either way.
                if (pendingAction != PendingAction.NONE) {
                    pendingAction = PendingAction.NONE;
                }
                FacebookBridge.callLuaLogin("canceled", false);
            }

            @Override
            public void onError(FacebookException exception) {
            	Log.d(TAG, "Login Error! " + exception.toString());
                if (pendingAction != PendingAction.NONE &&
                        exception instanceof FacebookAuthorizationException) {
                    pendingAction = PendingAction.NONE;
                }
                FacebookBridge.callLuaLogin("error", false);
            }
            
        });

        if (savedInstanceState != null) {
            String name = savedInstanceState.getString(PENDING_ACTION_BUNDLE_KEY);
            // valueOf needs the stored name to match an enum constant exactly, as written by
            // onSaveInstanceState.
            pendingAction = PendingAction.valueOf(name);
        }

        // 预先加载以下类
        String[] testClaz = {
                "android.os.AsyncTask",
                "com.facebook.GraphRequestAsyncTask"
        };
        // Class.forName loads and initializes each class now, on the calling thread. A class that
        // fails to load only has its stack trace printed.
        for(String claz : testClaz) {
            try {
                Class.forName(claz);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult, requestCode:" + requestCode + ", resultCode:" + resultCode);
        // Needs onCreate to have created callbackManager first; with it still null this call
        // throws a NullPointerException.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    public void reLogin() {
        // Cancels a retry that is still pending, so that two timers never both call fbLogin.
        if(loginTimer != null) {
        	loginTimer.cancel();
        	loginTimer = null;
        }
    	loginTimer = new Timer();
    	loginTimer.schedule(new TimerTask() {
            public void run() {
            	// Cancelling inside the task ends the one-shot timer's thread once it has fired.
            	loginTimer.cancel();
                // fbLogin, and any SDK login UI it opens, is handed to the UI thread rather than
                // run on the timer thread.
                Cocos2dxActivityUtil.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                    	fbLogin();
                    }
                });

            } 
    	 }, loginTimeout);
   }


    public void resetLoginCount() {
    	// Lets callers start a new series of loginCount attempts, for example before a
    	// user-initiated login.
    	curLoginCount = 0;
    }
    
    /**
     * Also called from fetchUserInfo; it is harmless when no timer exists.
     */
    public void cancelTimer() {
        if(loginTimer != null) {
        	loginTimer.cancel();
        }
    	loginTimer = null;
    }
    
    public void onDestroy() {
        // Tells FacebookBridge to release its methods when the host activity is destroyed.
        FacebookBridge.releaseMethods();
    }

}
