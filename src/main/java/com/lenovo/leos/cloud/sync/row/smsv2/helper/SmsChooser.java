/*
 * Tracks an SMS selection as a base state plus exceptions, so selecting everything needs no
 * per-message list. With isSelectedAll false, selectedSms holds the chosen messages; with it true,
 * selectedSms holds the ones left out. selectAll resets the exceptions, and getChooseResult copies
 * the current state into a SmsChooseResult.
 */
package com.lenovo.leos.cloud.sync.row.smsv2.helper;

import com.lenovo.leos.cloud.sync.row.sms.dao.po.Sms;

import java.util.ArrayList;
import java.util.List;

public class SmsChooser {
    private boolean isSelectedAll = false;

    private int allSmsListSize = 0;

    private List<Sms> selectedSms = new ArrayList<Sms>();

    private SmsChooseResult chooseResult;

    private long chooseMode;
    
    private String keyword;

    public SmsChooser(int allSmsListSize, long chooseMode) {
        this.allSmsListSize = allSmsListSize;
        this.chooseMode = chooseMode;
    }
       

    public boolean isSmsSelected(Sms sms) {
        // For example, with 10 messages, selectAll(true) then select(a, false) leaves selectedSms
        // as [a], so a reads as unselected and getSelectedCount returns 9.
        return isSelectedAll ? !selectedSms.contains(sms) : selectedSms.contains(sms);
    }

    
    public void setAllSmsListSize(int allSmsListSize) {
        this.allSmsListSize = allSmsListSize;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public SmsChooseResult getChooseResult(){
        // Mode -1 is the only mode whose result carries the keyword.
        if(chooseMode == -1){
            return new SmsChooseResult(isSelectedAll, chooseMode, selectedSms, keyword, allSmsListSize);
        }
        return new SmsChooseResult(isSelectedAll, chooseMode, selectedSms, allSmsListSize);        
    }

    public void selectAll(boolean isSelectedAll){
        this.isSelectedAll = isSelectedAll;
        this.selectedSms.clear();	
    }

    public void select(Sms sms, boolean isSelected) {
    	if(!isSelectedAll){
    		if (isSelected) {
    			selectedSms.add(sms);
    		} else {
    			selectedSms.remove(sms);
    		}
    	}else{
    		if (isSelected) {
    			selectedSms.remove(sms);
    		} else {
    			selectedSms.add(sms);
    		}
    	}
    }

    public int getSelectedCount() {
        // Depends on allSmsListSize being kept current through the constructor or setter; in
        // all-selected mode a stale size gives a wrong count.
        return isSelectedAll ? allSmsListSize - selectedSms.size() : selectedSms.size();
    }
    
    public boolean isSelctedPart() {
        return getSelectedCount() > 0;
    }    
}
