/*
 * Connects Lua game script to Facebook actions on Android, using integer Lua function handles that
 * the setters store in static fields, with -1 meaning none is held. Request methods return at once
 * and post work to the UI thread after 50 ms, where the Facebook helper from HeRummyActivity does
 * the work. The callLua methods carry a string result back. They wrap the call in runOnResumed,
 * then move to the GL thread, where the stored handle is invoked. releaseMethods frees every
 * handle on the GL thread and clears all five fields.
 */
package com.jalrilix.facebook;

import android.util.Log;

import com.jalrilix.common.Cocos2dxActivityUtil;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.lua.HeRummyActivity;

public class FacebookBridge {

	public final static String TAG = "FacebookBridge";

	/**
	 * Each of these five fields holds a handle that Cocos2dxLuaJavaBridge uses to invoke a Lua
	 * function; -1 means no handle is held, and setters and releaseMethods restore that value
	 * after releasing.
	 */
	private static int loginResultCallback = -1;
	private static int inviteFriendResultCallback = -1;
	private static int sendInviteResultCallback = -1;
	private static int shareFeedResultCallback = -1;
	private static int getRequestIdCallback = -1;

	/**
	 * Releases any handle already held before storing the new one, so a second registration from
	 * Lua does not leave the earlier function referenced by the bridge.
	 */
	public static void setLoginCallback(int resCallback) {
		Log.d(TAG, "setLoginCallback" + resCallback);
		if (loginResultCallback != -1) {
			Log.d(TAG, "release lua function" + loginResultCallback);
			Cocos2dxLuaJavaBridge.releaseLuaFunction(loginResultCallback);
			loginResultCallback = -1;
		}
		loginResultCallback = resCallback;
	}

	/**
	 * Follows the same release-then-store pattern as setLoginCallback, for the handle used by
	 * callLuaInviteFriendsInfo.
	 */
	public static void setInviteFriendCallback(int resCallback) {

		Log.d(TAG, "setInviteFriendCallback" + resCallback);
		if (inviteFriendResultCallback != -1) {
			Log.d(TAG, "release lua function" + inviteFriendResultCallback);
			Cocos2dxLuaJavaBridge.releaseLuaFunction(inviteFriendResultCallback);
			inviteFriendResultCallback = -1;
		}
		inviteFriendResultCallback = resCallback;
	}

	/**
	 * Same release-then-store pattern, for the handle that callLuaInviteResult invokes.
	 */
	public static void setSendInviteCallback(int resCallback) {
		Log.d(TAG, "setSendInviteCallback" + resCallback);
		if (sendInviteResultCallback != -1) {
			Log.d(TAG, "release lua function" + sendInviteResultCallback);
			Cocos2dxLuaJavaBridge.releaseLuaFunction(sendInviteResultCallback);
			sendInviteResultCallback = -1;
		}
		sendInviteResultCallback = resCallback;
	}

	/**
	 * Same release-then-store pattern, for the handle that callLuaShareFeed invokes.
	 */
	public static void setShareFeedCallback(int resCallback) {
		Log.d(TAG, "setShareFeedCallback" + resCallback);
		if (shareFeedResultCallback != -1) {
			Log.d(TAG, "release lua function" + shareFeedResultCallback);
			Cocos2dxLuaJavaBridge.releaseLuaFunction(shareFeedResultCallback);
			shareFeedResultCallback = -1;
		}
		shareFeedResultCallback = resCallback;
	}
	
	/**
	 * Same release-then-store pattern, for the handle that callLuaGetRequestId invokes.
	 */
	public static void setGetRequestIdCallback(int resCallback) {
		Log.d(TAG, "setGetRequestIdCallback" + resCallback);
		if (getRequestIdCallback != -1) {
			Log.d(TAG, "release lua function" + getRequestIdCallback);
			Cocos2dxLuaJavaBridge.releaseLuaFunction(getRequestIdCallback);
			getRequestIdCallback = -1;
		}
		getRequestIdCallback = resCallback;
	}

	/**
	 * resetLoginCount runs at once on the calling thread, so it always happens before the delayed
	 * fbLogin call on the UI thread; the method returns before any login starts.
	 */
	public static void loginFacebook() {
		HeRummyActivity.getFacebook().resetLoginCount();
		Cocos2dxActivityUtil.runOnUiThreadDelay(new Runnable() {
			public void run() {
				Log.d(TAG, "loginFacebook login");
				HeRummyActivity.getFacebook().fbLogin();
			}
		}, 50);
		
	}

	public static void logoutFacebook() {
		Cocos2dxActivityUtil.runOnUiThreadDelay(new Runnable() {
			public void run() {
				Log.d(TAG, "logoutFacebook logout");
				HeRummyActivity.getFacebook().fbLogout();
			}
		}, 50);
	}

	/**
	 * This is the only request method that checks for a missing Facebook helper. When it is null
	 * the scheduled task does nothing. The limit string is passed through without parsing.
	 */
	public static void getInviteFriends(final String limit) {
		Cocos2dxActivityUtil.runOnUiThreadDelay(new Runnable() {
			public void run() {
				Log.d(TAG, "getInviteFriends friends");
				if (HeRummyActivity.getFacebook() != null) {
					HeRummyActivity.getFacebook().getFriends(limit);
				}
			}
		}, 50);
	}

	/**
	 * All four strings are forwarded unchanged to showGameRequestDialog on the UI thread, even
	 * though the log line reuses the getInviteFriends label.
	 */
	public static void sendInviteFriends(final String data, final String toIds,
			final String title, final String message) {
		Cocos2dxActivityUtil.runOnUiThreadDelay(new Runnable() {
			public void run() {
				Log.d(TAG, "getInviteFriends data=" + data + ", toIds=" + toIds
						+ ", title=" + title + ", message=" + message);
				HeRummyActivity.getFacebook().showGameRequestDialog(data, toIds,
						title, message);
			}
		}, 50);
	}
	
	/**
	 * The link goes unchanged to showShareDialog after the usual 50 ms UI-thread delay.
	 */
	public static void shareFeed(final String link) {
		Cocos2dxActivityUtil.runOnUiThreadDelay(new Runnable() {
			public void run() {
				HeRummyActivity.getFacebook().showShareDialog(link);
			}
		}, 50);
	}
	
	/**
	 * Schedules the helper's getRequestId on the UI thread; nothing is returned here.
	 */
	public static void getRequestId() {
		Cocos2dxActivityUtil.runOnUiThreadDelay(new Runnable() {
			public void run() {
				HeRummyActivity.getFacebook().getRequestId();
			}
		}, 50);
	}
	
	/**
	 * Passes the given request id unchanged to the helper's deleteRequestId on the UI thread after
	 * 50 ms.
	 */
	public static void deleteRequestId(final String requestId) {
		Cocos2dxActivityUtil.runOnUiThreadDelay(new Runnable() {
			public void run() {
				HeRummyActivity.getFacebook().deleteRequestId(requestId);
			}
		}, 50);
	}

	// With delay set, the call goes to the GL thread after 50 ms and is skipped when there is no activity context.
	static void callLuaLogin(final String accessToken, boolean delay) {
		if (delay) {
			if (HeRummyActivity.getContext() == null) {
				return;
			}
			// loginResultCallback is read when the innermost runnable runs, not when this method
			// is called. A setter or releaseMethods call in the meantime changes which handle
			// receives the token.
			Cocos2dxActivityUtil.runOnResumed(new Runnable() {
				public void run() {
					Cocos2dxActivityUtil.runOnGLThreadDelay(new Runnable() {
						public void run() {
							Log.d(TAG, "delay, call lua function loginResultCallback"
									+ loginResultCallback);
							Cocos2dxLuaJavaBridge.callLuaFunctionWithString(
									loginResultCallback, accessToken);
						}
					}, 50);
				}
			});

		} else {
			// Without delay there is no context check: the task is handed to runOnResumed and then
			// posted to the GL thread with no added wait.
			Cocos2dxActivityUtil.runOnResumed(new Runnable() {
				public void run() {
					Cocos2dxActivityUtil.runOnGLThread(new Runnable() {
						public void run() {
							Log.d(TAG, "call lua function loginResultCallback"
									+ loginResultCallback);
							Cocos2dxLuaJavaBridge.callLuaFunctionWithString(
									loginResultCallback, accessToken);
						}
					});
				}
			});
		}
	}
	
	/**
	 * Same two paths as callLuaLogin. When delay is true and there is no activity context, the
	 * result is dropped; otherwise the string goes to inviteFriendResultCallback as read at run
	 * time on the GL thread.
	 */
	static void callLuaInviteFriendsInfo(final String result, boolean delay) {
		Log.d(TAG, "callLuaInviteFriends" + Thread.currentThread().getId());
		if (delay) {
			if (HeRummyActivity.getContext() == null) {
				return;
			}
			Cocos2dxActivityUtil.runOnResumed(new Runnable() {
				public void run() {
					Cocos2dxActivityUtil.runOnGLThreadDelay(new Runnable() {
						public void run() {
							Log.d(TAG,
									"delay, call lua function inviteFriendResultCallback"
											+ inviteFriendResultCallback + " "
											+ result);
							Cocos2dxLuaJavaBridge.callLuaFunctionWithString(
									inviteFriendResultCallback, result);
						}
					}, 50);
				}
			});
		} else {
			Cocos2dxActivityUtil.runOnResumed(new Runnable() {
				public void run() {
					Cocos2dxActivityUtil.runOnGLThread(new Runnable() {
						public void run() {
							Log.d(TAG,
									"call lua function inviteFriendResultCallback"
											+ inviteFriendResultCallback + " "
											+ result);
							Cocos2dxLuaJavaBridge.callLuaFunctionWithString(
									inviteFriendResultCallback, result);
						}
					});
				}
			});
		}
	}

	/**
	 * Delivers an invite result to sendInviteResultCallback by the same path as callLuaLogin. A
	 * null context with delay set means Lua never hears of this result.
	 */
	static void callLuaInviteResult(final String result, boolean delay) {
		Log.d(TAG, "callLuaInvite");
		if (delay) {
			if (HeRummyActivity.getContext() == null) {
				return;
			}
			Cocos2dxActivityUtil.runOnResumed(new Runnable() {
				public void run() {
					Cocos2dxActivityUtil.runOnGLThreadDelay(new Runnable() {
						public void run() {
							Log.d(TAG,
									"delay, call lua function sendInviteResultCallback"
											+ sendInviteResultCallback + " "
											+ result);
							Cocos2dxLuaJavaBridge.callLuaFunctionWithString(
									sendInviteResultCallback, result);
						}
					}, 50);
				}
			});
		} else {
			Cocos2dxActivityUtil.runOnResumed(new Runnable() {
				public void run() {
					Cocos2dxActivityUtil.runOnGLThread(new Runnable() {
						public void run() {
							Log.d(TAG,
									"call lua function sendInviteResultCallback"
											+ sendInviteResultCallback + " "
											+ result);
							Cocos2dxLuaJavaBridge.callLuaFunctionWithString(
									sendInviteResultCallback, result);
						}
					});
				}
			});
		}
	}

	/**
	 * Same structure as the other callLua methods, targeting shareFeedResultCallback. The first
	 * log line records the id of the calling thread, which can differ from the GL thread that
	 * later runs the Lua call.
	 */
	static void callLuaShareFeed(final String result, boolean delay) {
		Log.d(TAG, "callLuaShareFeed" + Thread.currentThread().getId());
		if (delay) {
			if (HeRummyActivity.getContext() == null) {
				return;
			}
			Cocos2dxActivityUtil.runOnResumed(new Runnable() {
				public void run() {
					Cocos2dxActivityUtil.runOnGLThreadDelay(new Runnable() {
						public void run() {
							Log.d(TAG,
									"delay, call lua function shareFeedResultCallback"
											+ shareFeedResultCallback + " "
											+ result);
							Cocos2dxLuaJavaBridge.callLuaFunctionWithString(
									shareFeedResultCallback, result);
						}
					}, 50);
				}
			});
		} else {
			Cocos2dxActivityUtil.runOnResumed(new Runnable() {
				public void run() {
					Cocos2dxActivityUtil.runOnGLThread(new Runnable() {
						public void run() {
							Log.d(TAG,
									"call lua function shareFeedResultCallback"
											+ shareFeedResultCallback + " "
											+ result);
							Cocos2dxLuaJavaBridge.callLuaFunctionWithString(
									shareFeedResultCallback, result);
						}
					});
				}
			});
		}
	}
	
	/**
	 * Hands the request-id result to getRequestIdCallback through runOnResumed and the GL thread.
	 * When delay is true, a 50 ms wait is added and the call is skipped if there is no context.
	 */
	static void callLuaGetRequestId(final String result, boolean delay) {
		Log.d(TAG, "callLuaGetRequestId" + Thread.currentThread().getId());
		if (delay) {
			if (HeRummyActivity.getContext() == null) {
				return;
			}
			Cocos2dxActivityUtil.runOnResumed(new Runnable() {
				public void run() {
					Cocos2dxActivityUtil.runOnGLThreadDelay(new Runnable() {
						public void run() {
							Log.d(TAG,
									"delay, call lua function getRequestIdCallback"
											+ getRequestIdCallback + " "
											+ result);
							Cocos2dxLuaJavaBridge.callLuaFunctionWithString(
									getRequestIdCallback, result);
						}
					}, 50);
				}
			});
		} else {
			Cocos2dxActivityUtil.runOnResumed(new Runnable() {
				public void run() {
					Cocos2dxActivityUtil.runOnGLThread(new Runnable() {
						public void run() {
							Log.d(TAG,
									"call lua function getRequestIdCallback"
											+ getRequestIdCallback + " "
											+ result);
							Cocos2dxLuaJavaBridge.callLuaFunctionWithString(
									getRequestIdCallback, result);
						}
					});
				}
			});
		}
	}

	/**
	 * Release is posted to the GL thread, the same thread that runs the Lua invocations above, so
	 * a release and an invocation queued there run one after another rather than at the same time.
	 */
	static void releaseMethods() {
		Cocos2dxActivityUtil.runOnGLThread(new Runnable() {
			public void run() {
				// All five handles are released and reset to -1 together when any of them is
				// registered.
				if (loginResultCallback != -1 || inviteFriendResultCallback != -1
						|| sendInviteResultCallback != -1 || shareFeedResultCallback != -1
						|| getRequestIdCallback != -1) {
					Cocos2dxLuaJavaBridge
							.releaseLuaFunction(loginResultCallback);
					Cocos2dxLuaJavaBridge
							.releaseLuaFunction(inviteFriendResultCallback);
					Cocos2dxLuaJavaBridge
							.releaseLuaFunction(sendInviteResultCallback);
					Cocos2dxLuaJavaBridge
							.releaseLuaFunction(shareFeedResultCallback);
					Cocos2dxLuaJavaBridge.releaseLuaFunction(getRequestIdCallback);
					// Resetting to -1 keeps a later setter from releasing these handles a second
					// time, and any callLua runnable still queued reads -1 instead of a freed
					// handle.
					loginResultCallback = -1;
					inviteFriendResultCallback = -1;
					sendInviteResultCallback = -1;
					shareFeedResultCallback = -1;
					getRequestIdCallback = -1;
				}
			}
		});
	}

}
