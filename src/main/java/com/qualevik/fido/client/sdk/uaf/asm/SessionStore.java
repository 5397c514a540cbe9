/*
 * Holds one process-wide map from an id to an assertion string, reached through getInstance.
 */
package com.qualevik.fido.client.sdk.uaf.asm;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class SessionStore
{

    private static final SessionStore instance = new SessionStore();

    private Map<String, String> entries;

    private SessionStore()
    {
        entries = new HashMap<String, String>();
    }

    public static SessionStore getInstance()
    {
        return instance;
    }

    public void clear()
    {
        entries.clear();
    }

    /**
     * A repeated id replaces the assertion stored earlier.
     */
    public void put(String id, String assertion)
    {
        entries.put(id, assertion);
    }

    /**
     * Returns the HashMap's live entry view, so later put or clear calls show through it.
     */
    public Set<Map.Entry<String, String>> entrySet()
    {
        return entries.entrySet();
    }

}
