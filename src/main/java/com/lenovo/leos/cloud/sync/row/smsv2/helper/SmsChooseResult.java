/*
 * Holds an immutable-sized snapshot of a selection for a restore task. When isSelectedAll is true,
 * smsList holds the messages left out, so the chosen count is allSmsListSize minus its size; when
 * it is false, smsList holds the chosen messages. keyword is set only through the second
 * constructor or the setter, so it stays null otherwise.
 */
package com.lenovo.leos.cloud.sync.row.smsv2.helper;

import com.lenovo.leos.cloud.sync.row.sms.dao.po.Sms;

import java.util.ArrayList;
import java.util.List;

public class SmsChooseResult {
    private boolean isSelectedAll;
    
    private long chooseMode;
    
    private List<Sms> smsList;
    
    private String keyword;
    
    private int allSmsListSize;

    public SmsChooseResult(boolean isSelectedAll, long chooseMode,List<Sms> smsList,int allSmsListSize) {
        this.isSelectedAll = isSelectedAll;
        this.chooseMode = chooseMode ;
        // Copies the list itself, not the Sms objects, so later changes to the chooser's list do
        // not alter this result.
        this.smsList = new ArrayList<Sms>(smsList);
        this.allSmsListSize = allSmsListSize;
    }
    
    public SmsChooseResult(boolean isSelectedAll, long chooseMode, List<Sms> smsList,String keyword,int allSmsListSize) {
        this.isSelectedAll = isSelectedAll;
        this.chooseMode = chooseMode;
        this.smsList = new ArrayList<Sms>(smsList);
        this.keyword = keyword;
        this.allSmsListSize = allSmsListSize;
    }

    public int getAllSmsListSize() {
        return allSmsListSize;
    }

    public void setAllSmsListSize(int allSmsListSize) {
        this.allSmsListSize = allSmsListSize;
    }

    public boolean isSelectedAll() {
        return isSelectedAll;
    }

    public List<Sms> getSmsList() {
        return smsList;
    }

    public long getChooseMode() {
        return chooseMode;
    }

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }
}
