/*
 * Stand-in for the uni-app (Weex) host's page instance, which no registry serves: it hands a
 * module its Android context and records the global events the module fires, in order.
 */
package com.taobao.weex;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WXSDKInstance {
    /** One fired global event: its name and parameters. */
    public static class Event {
        public final String name;
        public final Map<String, Object> params;

        Event(String name, Map<String, Object> params) {
            this.name = name;
            this.params = params;
        }
    }

    private final Context context;
    private final List<Event> events = new ArrayList<>();

    public WXSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /**
     * This stub only stores the event, whereas Weex delivers it to the page's globalEvent
     * listeners.
     */
    public synchronized void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
        events.add(new Event(eventName, params));
    }

    public synchronized List<Event> getEvents() {
        return new ArrayList<>(events);
    }
}
