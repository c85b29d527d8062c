package com.zoho.livechat.android;

/** A department as the app's department listener gets it. */
public class q_2 {

    private final String id;
    private final String name;
    private final boolean available;

    public q_2(String id, String name, boolean available) {
        this.id = id;
        this.name = name;
        this.available = available;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isAvailable() {
        return available;
    }
}
