/*
 * Receives count updates from an SMS list; onCountChanged is given the current selected-message
 * count.
 */
package com.lenovo.leos.cloud.sync.row.smsv2.view;

public interface DataUpdatedCallback {

    public void dataUpdated(int selectedSmsCount);

    public void onCountChanged(int total);
}
