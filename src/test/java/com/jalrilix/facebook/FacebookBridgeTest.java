/*
 * Checks the Facebook bridge against a Graph server whose friend list each test sets, with results
 * reaching Lua through callback handles. Every test starts logged out with three friends, each
 * with a picture URL nested under picture.data.url. Login reports fbId, token and expiry as JSON,
 * or the strings canceled and error. The friend and invite tests log in first, and getRequestId
 * answers failed until a login has happened.
 */
package com.jalrilix.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.FacebookAuthorizationException;
import com.facebook.GraphRequest;
import com.facebook.login.LoginManager;

import java.util.List;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.lua.GameTestBase;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class FacebookBridgeTest extends GameTestBase {

    private int loginHandle;

    @Before
    public void signedOut() throws Exception {
        // Logs out first so no token carries over from an earlier test.
        LoginManager.getInstance().logOut();
        GraphRequest.resetServer(new JSONArray()
                .put(friend("11", "Asha", "https://example.com/asha.png"))
                .put(friend("12", "Bilal", "https://example.com/bilal.png"))
                .put(friend("13", "Chen", "https://example.com/chen.png")));
        loginHandle = newHandle();
        FacebookBridge.setLoginCallback(loginHandle);
    }

    @Test
    public void loginGivesTheTokenAndASecondLoginReusesIt() throws Exception {
        FacebookBridge.loginFacebook();
        JSONObject login = new JSONObject(awaitLua(loginHandle));
        assertEquals(LoginManager.ACCOUNT_USER_ID, login.getString("fbId"));
        assertTrue(login.getLong("exptime") > System.currentTimeMillis());
        String token = login.getString("token");

        // A second login while signed in must return the same token, while a login after logout
        // must produce a different one.
        FacebookBridge.loginFacebook();
        assertEquals(token, new JSONObject(awaitLua(loginHandle, 2).get(1)).getString("token"));

        FacebookBridge.logoutFacebook();
        FacebookBridge.loginFacebook();
        assertNotEquals(token, new JSONObject(awaitLua(loginHandle, 3).get(2)).getString("token"));
    }

    @Test
    public void cancelledAndFailedLoginsReachLua() {
        // The next login is cancelled, then the one after fails with an authorization error; each
        // outcome reaches Lua as its own string.
        LoginManager.getInstance().setNextLoginOutcome(true, null);
        FacebookBridge.loginFacebook();
        assertEquals("canceled", awaitLua(loginHandle));
        LoginManager.getInstance().setNextLoginOutcome(false, new FacebookAuthorizationException("denied"));
        FacebookBridge.loginFacebook();
        assertEquals("error", awaitLua(loginHandle, 2).get(1));

        // The stand-in server answers under GraphRequest's class lock, so holding it makes the
        // user info request wait until the user has logged out.
        FacebookBridge.loginFacebook();
        // The third login completes normally before the locked round.
        awaitLua(loginHandle, 3);
        synchronized (GraphRequest.class) {
            FacebookBridge.loginFacebook();
            settle(100);
            LoginManager.getInstance().logOut();
        }
        // Logging out while the user info request is held makes that request fail, and its error
        // message becomes the fourth value.
        assertEquals("Invalid OAuth access token.", awaitLua(loginHandle, 4).get(3));
        settle(100);
        // No further value arrives after the wait, so the failed login is reported only once.
        assertEquals(4, Cocos2dxLuaJavaBridge.getReceived(loginHandle).size());
    }

    @Test
    public void inviteFriendsAreCappedByTheLimit() throws Exception {
        login();
        int handle = newHandle();
        FacebookBridge.setInviteFriendCallback(handle);
        // The limit arrives as a string; 2 keeps the first two friends in server order, each
        // mapped to id, name and url.
        FacebookBridge.getInviteFriends("2");
        JSONArray friends = new JSONArray(awaitLua(handle));
        assertEquals(2, friends.length());
        assertEquals("11", friends.getJSONObject(0).getString("id"));
        assertEquals("Asha", friends.getJSONObject(0).getString("name"));
        assertEquals("https://example.com/asha.png", friends.getJSONObject(0).getString("url"));
    }

    @Test
    public void friendWithoutPictureFailsTheList() throws Exception {
        // A friend without a picture object makes the whole list fail, even with an empty limit.
        GraphRequest.resetServer(new JSONArray().put(new JSONObject().put("id", "21").put("name", "Dara")));
        login();
        int handle = newHandle();
        FacebookBridge.setInviteFriendCallback(handle);
        FacebookBridge.getInviteFriends("");
        assertEquals("failed", awaitLua(handle));
    }

    @Test
    public void sendInviteReportsTheRecipients() {
        login();
        int handle = newHandle();
        FacebookBridge.setSendInviteCallback(handle);
        // Recipient ids go in comma-separated and must come back unchanged.
        FacebookBridge.sendInviteFriends("room-9", "11,12", "Join me", "A game of rummy?");
        assertEquals("11,12", awaitLua(handle));
    }

    @Test
    public void shareFeedSucceeds() {
        int handle = newHandle();
        FacebookBridge.setShareFeedCallback(handle);
        FacebookBridge.shareFeed("https://example.com/game");
        assertEquals("success", awaitLua(handle));
    }

    @Test
    public void requestIdsAreReadAndDeleted() throws Exception {
        int handle = newHandle();
        FacebookBridge.setGetRequestIdCallback(handle);
        FacebookBridge.getRequestId();
        // Before login the request lookup answers failed; after login with no requests it answers
        // an empty object.
        assertEquals("failed", awaitLua(handle));

        login();
        FacebookBridge.getRequestId();
        assertEquals("{}", awaitLua(handle, 2).get(1));

        int invites = newHandle();
        FacebookBridge.setSendInviteCallback(invites);
        // An invite to friend 11 carrying room-9 creates a request that getRequestId returns with
        // that data under requestData.
        FacebookBridge.sendInviteFriends("room-9", "11", "Join me", "A game of rummy?");
        awaitLua(invites);
        FacebookBridge.getRequestId();
        JSONObject request = new JSONObject(awaitLua(handle, 3).get(2));
        assertEquals("room-9", request.getString("requestData"));

        // Deleting has no callback of its own here, so the test settles before asking again and
        // expecting an empty object.
        FacebookBridge.deleteRequestId(request.getString("requestId"));
        settle(100);
        FacebookBridge.getRequestId();
        List<String> received = awaitLua(handle, 4);
        assertEquals("{}", received.get(3));
    }

    private void login() {
        FacebookBridge.loginFacebook();
        awaitLua(loginHandle);
    }

    private static JSONObject friend(String id, String name, String url) throws Exception {
        // Nests the URL as picture.data.url, the shape the friend list is read from.
        return new JSONObject().put("id", id).put("name", name)
                .put("picture", new JSONObject().put("data", new JSONObject().put("url", url)));
    }
}
