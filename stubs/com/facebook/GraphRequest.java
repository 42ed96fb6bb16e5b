/*
 * Stand-in for the Facebook SDK's Graph requests (a sign-in service, not rebuilt here). Requests
 * run off the calling thread against a small in-memory graph that answers as Facebook's server
 * would, and the callback runs on the main thread: "me" is the signed-in account,
 * "me/invitable_friends" the friends the caller standing for the server put there (capped by the
 * "limit" parameter), "me/apprequests" the requests sent through GameRequestDialog, and a delete of
 * a request id removes it. No token, or one that is no longer current, answers with an error.
 */
package com.facebook;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private static JSONArray invitableFriends = new JSONArray();
    private static final Map<String, JSONObject> appRequests = new LinkedHashMap<String, JSONObject>();
    private static long lastRequestId = 0;

    private final AccessToken accessToken;
    private final String graphPath;
    private final boolean delete;
    private final Callback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, String graphPath, boolean delete, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.delete = delete;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, final GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, "me", false, new Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                JSONObject object = null;
                if (response.getError() == null) {
                    try {
                        object = new JSONObject(response.getRawResponse());
                    } catch (JSONException e) {
                        object = null;
                    }
                }
                callback.onCompleted(object, response);
            }
        });
    }

    public static GraphRequest newGraphPathRequest(AccessToken accessToken, String graphPath, Callback callback) {
        return new GraphRequest(accessToken, graphPath, false, callback);
    }

    public static GraphRequest newDeleteObjectRequest(AccessToken accessToken, String id, Callback callback) {
        return new GraphRequest(accessToken, id, true, callback);
    }

    /** The caller standing for Facebook's server: sets the invitable friends and clears the app requests. */
    public static synchronized void resetServer(JSONArray friends) {
        invitableFriends = friends;
        appRequests.clear();
    }

    /** Records an app request sent to the recipients, as the server does, under a new id. */
    public static synchronized void addAppRequest(String data, List<String> recipients) {
        String id = String.valueOf(++lastRequestId);
        JSONObject request = new JSONObject();
        try {
            request.put("id", id);
            request.put("data", data);
            request.put("to", new JSONArray(recipients));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        appRequests.put(id, request);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public GraphRequestAsyncTask executeAsync() {
        return new GraphRequestAsyncTask(this).execute();
    }

    void complete(GraphResponse response) {
        callback.onCompleted(response);
    }

    GraphResponse answer() {
        synchronized (GraphRequest.class) {
            AccessToken current = AccessToken.getCurrentAccessToken();
            if (accessToken == null || current == null || !accessToken.getToken().equals(current.getToken())) {
                return error("Invalid OAuth access token.");
            }
            try {
                if (delete) {
                    if (appRequests.remove(graphPath) == null) {
                        return error("Unsupported delete request: " + graphPath);
                    }
                    return new GraphResponse(200, "{\"success\":true}", null);
                }
                if ("me".equals(graphPath)) {
                    return new GraphResponse(200, new JSONObject().put("id", accessToken.getUserId()).toString(), null);
                }
                if ("me/invitable_friends".equals(graphPath)) {
                    String limit = parameters.getString("limit");
                    int count = invitableFriends.length();
                    if (limit != null) {
                        count = Math.min(count, Integer.parseInt(limit));
                    }
                    // Gives a single page with no paging field; the Graph API adds paging cursors
                    // when more results exist.
                    JSONArray page = new JSONArray();
                    for (int i = 0; i < count; i++) {
                        page.put(invitableFriends.get(i));
                    }
                    return new GraphResponse(200, new JSONObject().put("data", page).toString(), null);
                }
                if ("me/apprequests".equals(graphPath)) {
                    JSONArray data = new JSONArray(new ArrayList<JSONObject>(appRequests.values()));
                    return new GraphResponse(200, new JSONObject().put("data", data).toString(), null);
                }
                return error("Unknown path components: /" + graphPath);
            } catch (JSONException | NumberFormatException e) {
                return error(e.getMessage());
            }
        }
    }

    private static GraphResponse error(String message) {
        // Every error has status 400 and a message only; the Graph API also sends an error code,
        // type and subcode.
        return new GraphResponse(400, null, new FacebookRequestError(400, message));
    }
}
