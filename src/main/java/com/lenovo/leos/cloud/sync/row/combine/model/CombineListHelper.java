/*
 * Maps each contact field to its section title. Every getter returns the resolved string, using
 * the choice-style wording when isCombine is true and the plain wording otherwise. These are the
 * same titles CombineViewManager puts on its views, but nothing is cached here, so each call does
 * a fresh lookup.
 */
package com.lenovo.leos.cloud.sync.row.combine.model;

import android.content.Context;
import android.content.res.Resources;

import com.lenovo.leos.cloud.sync.row.R;

public class CombineListHelper {
    private Context context;
    private Resources resources;
    public CombineListHelper(final Context context){
        this.context = context;
        // Resources are fetched once, and every getter except getRelationStringResId reads from
        // this field.
        this.resources = context.getResources();
    }
    
    /**
     * For the name field, isCombine true picks the single-choice string, while the other fields
     * pick multi-choice strings.
     */
    public String getNameStringResId(boolean isCombine) {
        return isCombine ? resources.getString(R.string.combine_name_sigle_choice) : resources.getString(R.string.combine_name);
    }

    /**
     * For example, getPhoneStringResId(true) returns the combine_phone_multi_choice text, and
     * false returns the combine_phone text.
     */
    public String getPhoneStringResId(boolean isCombine) {
        return isCombine ? resources.getString(R.string.combine_phone_multi_choice) : resources.getString(R.string.combine_phone);
    }

    public String getEmailStringResId(boolean isCombine) {
        return isCombine ? resources.getString(R.string.combine_email_multi_choice) : resources.getString(R.string.combine_email);
    }

    public String getAddressStringResId(boolean isCombine) {
        return isCombine ? resources.getString(R.string.combine_address_multi_choice) : resources.getString(R.string.combine_address);
    }

    public String getSipAddressStringResId(boolean isCombine) {
        return isCombine ? resources.getString(R.string.combine_sipaddress_multi_choice) : resources.getString(R.string.combine_sipaddress);
    }

    public String getEventStringResId(boolean isCombine) {
        return isCombine ? resources.getString(R.string.combine_event_multi_choice) : resources.getString(R.string.combine_event);
    }

    public String getImStringResId(boolean isCombine) {
        return isCombine ? resources.getString(R.string.combine_im_multi_choice) : resources.getString(R.string.combine_im);
    }

    public String getNickNameStringResId(boolean isCombine) {
        return isCombine ? resources.getString(R.string.combine_nicknamae_multi_choice) : resources.getString(R.string.combine_nicknamae);
    }

    public String getNotesStringResId(boolean isCombine) {
        return isCombine ? resources.getString(R.string.combine_notes_multi_choice) : resources.getString(R.string.combine_notes);
    }

    public String getSocialnetworkStringResId(boolean isCombine) {
        return isCombine ? resources.getString(R.string.combine_socialnetwork_multi_choice) : resources.getString(R.string.combine_socialnetwork);
    }

    public String getRelationStringResId(boolean isCombine) {
        // Looks the string up through context.getResources() on each call instead of the cached
        // field; both come from the same context.
        return isCombine ? context.getResources().getString(R.string.combine_relation_multi_choice) : context.getResources().getString(R.string.combine_relation);
    }

    public String getWebsiteStringResId(boolean isCombine) {
        return isCombine ? resources.getString(R.string.combine_website_multi_choice) : resources.getString(R.string.combine_website);
    }

    public String getOrganizationStringResId(boolean isCombine) {
        return isCombine ? resources.getString(R.string.combine_organization_multi_choice) : resources.getString(R.string.combine_organization);
    }

    public String getGroupStringResId(boolean isCombine){
        // Unlike CombineViewManager.getGroupView, this method honors isCombine and returns the
        // plain combine_group text when it is false.
        return isCombine ? resources.getString(R.string.combine_group_multi_choice):resources.getString(R.string.combine_group);
    }
}
