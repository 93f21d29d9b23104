/*
 * Builds and caches one CombineView per contact field. Each getter creates its view on the first
 * call, titles it from resources and returns the same instance afterwards. The setters replace or
 * clear a cached view, which controls when a getter builds again. A separate set of canAdd flags
 * is stored and returned for callers to consult, and nothing in this class reads them.
 */
package com.lenovo.leos.cloud.sync.row.combine.model;

import android.content.Context;
import android.content.res.Resources;

import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.combine.view.CombineView;

/**
 * 对全部的CombieView进行管理
 */
public class CombineViewManager {
    /**
     * Each view field starts null and is filled lazily by its getter; null means the next getter
     * call builds a fresh view.
     */
    private CombineView nameView = null;
    private CombineView phoneView = null;
    private CombineView emailView = null;
    private CombineView addressView = null;
    private CombineView sipAddressView = null;
    private CombineView eventView = null;
    private CombineView imView = null;
    private CombineView nickNameView = null;
    private CombineView notesView = null;
    private CombineView socialnetworkView = null;
    private CombineView relationView = null;
    private CombineView websiteView = null;
    private CombineView organizationView = null;
    private CombineView groupView = null;
    
    /**
     * Plain flags that start false and are only read and written through their accessors; they do
     * not affect which views the getters build.
     */
    private boolean canAddPhoneView = false;
    private boolean canAddEmailView = false;
    private boolean canAddAddressView = false;
    private boolean canAddSipAddressView = false;
    private boolean canAddEventView = false;
    private boolean canAddImView = false;
    private boolean canAddNickNameView = false;
    private boolean canAddNotesView = false;
    private boolean canAddSocialnetworkView = false;
    private boolean canAddRelationView = false;
    private boolean canAddWebsiteView = false;
    private boolean canAddOrganizationView = false;
    private boolean canAddGroupView = false;
    private boolean canAddNameView = false;

    private Context context;
    /**
     * Fetched once, and every getter except getRelationView reads its strings through this field.
     */
    private Resources resources;

    public CombineViewManager(final Context context) {
        this.context = context;
        this.resources = context.getResources();
    }

    /**
     * nameView生成函数
     * 
     * @param isCombine
     * @return NameView
     */
    public CombineView getNameView(boolean isCombine) {
        // isCombine only matters on the first call. Once nameView exists it is returned unchanged,
        // so getNameView(true) followed by getNameView(false) still yields the single-choice title
        // and choice type 1.
        if (nameView == null) {
            // Created with a null AttributeSet, so the view gets no XML attributes and relies on
            // its own defaults plus the setters below.
            nameView = new CombineView(context, null);
            if (isCombine) {
                nameView.setTitle(resources.getString(R.string.combine_name_sigle_choice));
                // The name view is the only one given a choice type, and only in combine mode;
                // every other view keeps CombineView's default.
                nameView.setChoiceType(1);
            } else {
                nameView.setTitle(resources.getString(R.string.combine_name));
            }
        }
        // The same instance comes back on every call, so it can sit in only one parent at a time.
        // Adding it to a second layout without first removing it throws IllegalStateException.
        return nameView;
    }

    /**
     * phoneView生成函数
     * 
     * @param isCombine
     * @return phoneView
     */
    public CombineView getPhoneView(boolean isCombine) {
        // Same lazy pattern: the first call fixes the title, with combine mode picking the
        // multi-choice phone string, and later calls ignore isCombine.
        if (phoneView == null) {
            phoneView = new CombineView(context, null);
            if (isCombine) {
                phoneView.setTitle(resources.getString(R.string.combine_phone_multi_choice));
            } else {
                phoneView.setTitle(resources.getString(R.string.combine_phone));
            }
        }
        return phoneView;
    }

    /**
     * emailView生成函数
     * 
     * @param isCombine
     * @return emailView
     */
    public CombineView getEmailView(boolean isCombine) {
        // For example, a first call with false gives the plain combine_email title, and that title
        // stays even if later calls pass true.
        if (emailView == null) {
            emailView = new CombineView(context, null);
            if (isCombine) {
                emailView.setTitle(resources.getString(R.string.combine_email_multi_choice));
            } else {
                emailView.setTitle(resources.getString(R.string.combine_email));
            }
        }
        return emailView;
    }

    /**
     * addressView生成函数
     * 
     * @param isCombine
     * @return addressView
     */
    public CombineView getAddressView(boolean isCombine) {
        if (addressView == null) {
            addressView = new CombineView(context, null);
            if (isCombine) {
                addressView.setTitle(resources.getString(R.string.combine_address_multi_choice));
            } else {
                addressView.setTitle(resources.getString(R.string.combine_address));
            }
        }
        return addressView;
    }

    /**
     * sipAddressView生成函数
     * 
     * @param isCombine
     * @return sipAddressView
     */
    public CombineView getSipAddressView(boolean isCombine) {
        if (sipAddressView == null) {
            sipAddressView = new CombineView(context, null);
            if (isCombine) {
                sipAddressView.setTitle(resources.getString(R.string.combine_sipaddress_multi_choice));
            } else {
                sipAddressView.setTitle(resources.getString(R.string.combine_sipaddress));
            }
        }
        return sipAddressView;
    }

    /**
     * eventView生成函数
     * 
     * @param isCombine
     * @return eventView
     */
    public CombineView getEventView(boolean isCombine) {
        // The event, IM, nickname, notes, social network, website and organization getters all
        // follow this create-once pattern; only their string keys differ.
        if (eventView == null) {
            eventView = new CombineView(context, null);
            if (isCombine) {
                eventView.setTitle(resources.getString(R.string.combine_event_multi_choice));
            } else {
                eventView.setTitle(resources.getString(R.string.combine_event));
            }
        }
        return eventView;
    }

    /**
     * imView生成函数
     * 
     * @param isCombine
     * @return imView
     */
    public CombineView getImView(boolean isCombine) {
        if (imView == null) {
            imView = new CombineView(context, null);
            if (isCombine) {
                imView.setTitle(resources.getString(R.string.combine_im_multi_choice));
            } else {
                imView.setTitle(resources.getString(R.string.combine_im));
            }
        }
        return imView;
    }

    /**
     * nickNameView生成函数
     * 
     * @param isCombine
     * @return nickNameView
     */
    public CombineView getNickNameView(boolean isCombine) {
        // The title keys here are spelled combine_nicknamae, the same keys CombineListHelper
        // reads, so both show identical text.
        if (nickNameView == null) {
            nickNameView = new CombineView(context, null);
            if (isCombine) {
                nickNameView.setTitle(resources.getString(R.string.combine_nicknamae_multi_choice));
            } else {
                nickNameView.setTitle(resources.getString(R.string.combine_nicknamae));
            }
        }
        return nickNameView;
    }

    /**
     * notesView生成函数
     * 
     * @param isCombine
     * @return notesView
     */
    public CombineView getNotesView(boolean isCombine) {
        if (notesView == null) {
            notesView = new CombineView(context, null);
            if (isCombine) {
                notesView.setTitle(resources.getString(R.string.combine_notes_multi_choice));
            } else {
                notesView.setTitle(resources.getString(R.string.combine_notes));
            }
        }
        return notesView;
    }

    /**
     * socialnetworkView生成函数
     * 
     * @param isCombine
     * @return socialnetworkView
     */
    public CombineView getSocialnetworkView(boolean isCombine) {
        if (socialnetworkView == null) {
            socialnetworkView = new CombineView(context, null);
            if (isCombine) {
                socialnetworkView.setTitle(resources.getString(R.string.combine_socialnetwork_multi_choice));
            } else {
                socialnetworkView.setTitle(resources.getString(R.string.combine_socialnetwork));
            }
        }
        return socialnetworkView;
    }

    /**
     * relationView生成函数
     * 
     * @param isCombine
     * @return relationView
     */
    public CombineView getRelationView(boolean isCombine) {
        if (relationView == null) {
            relationView = new CombineView(context, null);
            if (isCombine) {
                // Looks the string up through context.getResources() rather than the cached
                // resources field; the text comes from the same context either way.
                relationView.setTitle(context.getResources().getString(R.string.combine_relation_multi_choice));
            } else {
                relationView.setTitle(context.getResources().getString(R.string.combine_relation));
            }
        }
        return relationView;
    }

    /**
     * websiteView生成函数
     * 
     * @param isCombine
     * @return websiteView
     */
    public CombineView getWebsiteView(boolean isCombine) {
        if (websiteView == null) {
            websiteView = new CombineView(context, null);
            if (isCombine) {
                websiteView.setTitle(resources.getString(R.string.combine_website_multi_choice));
            } else {
                websiteView.setTitle(resources.getString(R.string.combine_website));
            }
        }
        return websiteView;
    }

    /**
     * organizationView生成函数
     * 
     * @param isCombine
     * @return organizationView
     */
    public CombineView getOrganizationView(boolean isCombine) {
        if (organizationView == null) {
            organizationView = new CombineView(context, null);
            if (isCombine) {
                organizationView.setTitle(resources.getString(R.string.combine_organization_multi_choice));
            } else {
                organizationView.setTitle(resources.getString(R.string.combine_organization));
            }
        }
        return organizationView;
    }

    /**
     * Ignores isCombine: the group view is always titled with the multi-choice string, whatever
     * flag the first call passes.
     */
    public CombineView getGroupView(boolean isCombine){
        if(groupView == null){
            groupView = new CombineView(context, null);
            groupView.setTitle(resources.getString(R.string.combine_group_multi_choice));
        }
        return groupView;
    }
    
    /**
     * The canAdd accessors only store and return a flag. For example, setCanAddNameView(true)
     * makes isCanAddNameView() return true without building or showing nameView.
     */
    public boolean isCanAddNameView() {
        return canAddNameView;
    }

    public void setCanAddNameView(boolean canAddNameView) {
        this.canAddNameView = canAddNameView;
    }

    public boolean isCanAddPhoneView() {
        return canAddPhoneView;
    }

    public void setCanAddPhoneView(boolean canAddPhoneView) {
        this.canAddPhoneView = canAddPhoneView;
    }

    public boolean isCanAddEmailView() {
        return canAddEmailView;
    }

    public void setCanAddEmailView(boolean canAddEmailView) {
        this.canAddEmailView = canAddEmailView;
    }

    public boolean isCanAddAddressView() {
        return canAddAddressView;
    }

    public void setCanAddAddressView(boolean canAddAddressView) {
        this.canAddAddressView = canAddAddressView;
    }

    public boolean isCanAddSipAddressView() {
        return canAddSipAddressView;
    }

    public void setCanAddSipAddressView(boolean canAddSipAddressView) {
        this.canAddSipAddressView = canAddSipAddressView;
    }

    public boolean isCanAddEventView() {
        return canAddEventView;
    }

    public void setCanAddEventView(boolean canAddEventView) {
        this.canAddEventView = canAddEventView;
    }

    public boolean isCanAddImView() {
        return canAddImView;
    }

    public void setCanAddImView(boolean canAddImView) {
        this.canAddImView = canAddImView;
    }

    public boolean isCanAddNickNameView() {
        return canAddNickNameView;
    }

    public void setCanAddNickNameView(boolean canAddNickNameView) {
        this.canAddNickNameView = canAddNickNameView;
    }

    public boolean isCanAddNotesView() {
        return canAddNotesView;
    }

    public void setCanAddNotesView(boolean canAddNotesView) {
        this.canAddNotesView = canAddNotesView;
    }

    public boolean isCanAddSocialnetworkView() {
        return canAddSocialnetworkView;
    }

    public void setCanAddSocialnetworkView(boolean canAddSocialnetworkView) {
        this.canAddSocialnetworkView = canAddSocialnetworkView;
    }

    public boolean isCanAddRelationView() {
        return canAddRelationView;
    }

    public void setCanAddRelationView(boolean canAddRelationView) {
        this.canAddRelationView = canAddRelationView;
    }

    public boolean isCanAddWebsiteView() {
        return canAddWebsiteView;
    }

    public void setCanAddWebsiteView(boolean canAddWebsiteView) {
        this.canAddWebsiteView = canAddWebsiteView;
    }

    public boolean isCanAddOrganizationView() {
        return canAddOrganizationView;
    }

    public void setCanAddOrganizationView(boolean canAddOrganizationView) {
        this.canAddOrganizationView = canAddOrganizationView;
    }

    public boolean isCanAddGroupView() {
        return canAddGroupView;
    }

    public void setCanAddGroupView(boolean canAddGroupView) {
        this.canAddGroupView = canAddGroupView;
    }

    /**
     * Replaces the cached view. Passing null makes the next getNameView build a new view using the
     * isCombine value it then receives. A view passed in is returned as is by the getter, whatever
     * title or choice type it already has.
     */
    public void setNameView(CombineView nameView) {
        this.nameView = nameView;
    }

    public void setPhoneView(CombineView phoneView) {
        this.phoneView = phoneView;
    }

    public void setEmailView(CombineView emailView) {
        this.emailView = emailView;
    }

    public void setAddressView(CombineView addressView) {
        this.addressView = addressView;
    }

    public void setSipAddressView(CombineView sipAddressView) {
        this.sipAddressView = sipAddressView;
    }

    public void setEventView(CombineView eventView) {
        this.eventView = eventView;
    }

    public void setImView(CombineView imView) {
        this.imView = imView;
    }

    public void setNickNameView(CombineView nickNameView) {
        this.nickNameView = nickNameView;
    }

    public void setNotesView(CombineView notesView) {
        this.notesView = notesView;
    }

    public void setSocialnetworkView(CombineView socialnetworkView) {
        this.socialnetworkView = socialnetworkView;
    }

    public void setRelationView(CombineView relationView) {
        this.relationView = relationView;
    }

    public void setWebsiteView(CombineView websiteView) {
        this.websiteView = websiteView;
    }

    public void setOrganizationView(CombineView organizationView) {
        this.organizationView = organizationView;
    }

    /**
     * After setGroupView(null), the next getGroupView rebuilds the view with the multi-choice
     * title; any other instance passed in is returned unchanged.
     */
    public void setGroupView(CombineView groupView) {
        this.groupView = groupView;
    }


}
