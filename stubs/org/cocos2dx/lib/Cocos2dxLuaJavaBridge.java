/*
 * Stand-in for the cocos2d-x Lua bridge (org.cocos2dx.lib.Cocos2dxLuaJavaBridge). There is no Lua
 * state here: each function handle keeps the strings delivered to it, so that the Lua side (the
 * start class, the tests) can read them, and a released handle is forgotten.
 */
package org.cocos2dx.lib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Cocos2dxLuaJavaBridge {

    private static final Map<Integer, List<String>> received = new HashMap<Integer, List<String>>();

    public static synchronized int callLuaFunctionWithString(int luaFunctionId, String value) {
        List<String> values = received.get(luaFunctionId);
        if (values == null) {
            values = new ArrayList<String>();
            received.put(luaFunctionId, values);
        }
        // Only recorded; the engine calls the Lua function and returns its result.
        values.add(value);
        return 0;
    }

    public static synchronized int releaseLuaFunction(int luaFunctionId) {
        received.remove(luaFunctionId);
        return 0;
    }

    /** What the Lua function behind this handle has received so far, oldest first. */
    public static synchronized List<String> getReceived(int luaFunctionId) {
        List<String> values = received.get(luaFunctionId);
        return values == null ? new ArrayList<String>() : new ArrayList<String>(values);
    }
}
