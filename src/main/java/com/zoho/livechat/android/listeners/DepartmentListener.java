/*
 * A callback that is handed an ArrayList of q_2 values on success; it declares no failure method.
 */
package com.zoho.livechat.android.listeners;

import com.zoho.livechat.android.q_2;

import java.util.ArrayList;

public interface DepartmentListener {
    void onSuccess(ArrayList<q_2> departments);
}
