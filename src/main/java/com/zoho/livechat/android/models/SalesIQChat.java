/*
 * A plain value holder for one stored chat. The ids, status, queue wait start and queue flag are
 * fixed when it is built, while the unread count and the last message can change afterwards
 * through their setters. Nothing is checked, so null ids and any status number are kept as given.
 */
package com.zoho.livechat.android.models;

import com.zoho.livechat.android.modules.messages.domain.entities.Message;

/**
 * A chat as kept in the local store (ZohoLDContract.Chats); lastMessage is filled in on demand.
 */
public class SalesIQChat {
    private final String chid;
    private final String convID;
    private final String visitorid;
    private final String rchatid;
    private final int status;
    private final long waitingTimerStartTime;
    private final boolean showQueue;
    /**
     * Mutable so callers can adjust the count in place; setUnreadCount keeps any value, negatives
     * included.
     */
    private int unreadCount;
    /**
     * The constructor does not set it, so it stays null until setLastMessage is called, and
     * readers must expect null.
     */
    private Message lastMessage;

    public SalesIQChat(String chid, String convID, String visitorid, String rchatid, int status, int unreadCount, long waitingTimerStartTime, boolean showQueue) {
        this.chid = chid;
        this.convID = convID;
        this.visitorid = visitorid;
        this.rchatid = rchatid;
        this.status = status;
        this.unreadCount = unreadCount;
        this.waitingTimerStartTime = waitingTimerStartTime;
        this.showQueue = showQueue;
    }

    public String getChid() {
        return chid;
    }

    public String getConvID() {
        return convID;
    }

    public String getVisitorid() {
        return visitorid;
    }

    public String getRchatid() {
        return rchatid;
    }

    public int getStatus() {
        return status;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public long getWaitingTimerStartTime() {
        return waitingTimerStartTime;
    }

    public boolean canShowQueue() {
        return showQueue;
    }

    public Message getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(Message lastMessage) {
        this.lastMessage = lastMessage;
    }
}
