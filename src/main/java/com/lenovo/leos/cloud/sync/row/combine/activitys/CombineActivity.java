/*
 * Shows the data rows of the contacts whose ids arrive in the launching intent, lets the user tick
 * which rows to keep, and merges them in a background task. onCreate loads the fields through the
 * merge DAO. fillData sorts them by mimetype into per-category CombineViews and drops repeated
 * values, and addCombineView2Layout stacks those views in a fixed order. The merge button runs
 * CombineTask, which reads the ticked boxes back through fieldMap using each box's tag, calls
 * mergeOneGroup and returns groupId, name, phones and cid to the caller. OperationEnableTimer acts
 * as a shared gate: it is cleared on create and destroy and closed while a merge is pending.
 */
package com.lenovo.leos.cloud.sync.row.combine.activitys;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.combine.model.CombineViewManager;
import com.lenovo.leos.cloud.sync.row.combine.service.MergeContactDao;
import com.lenovo.leos.cloud.sync.row.combine.util.MergeContactUtil;
import com.lenovo.leos.cloud.sync.row.combine.util.MergerContactDaoFactory;
import com.lenovo.leos.cloud.sync.row.combine.view.CombineCheckBox;
import com.lenovo.leos.cloud.sync.row.combine.view.CombineView;
import com.lenovo.leos.cloud.sync.row.common.activity.SingleTaskActivity;
import com.lenovo.leos.cloud.sync.row.common.util.OperationEnableTimer;
import com.lenovo.leos.cloud.sync.row.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.row.contact.dao.po.Data;
import com.lenovo.leos.cloud.sync.row.contact.manager.vo.field.Field;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

//合并-手动合并-
public class CombineActivity extends SingleTaskActivity{

	/**
	 * Maps a stored type flag to the string resource used as a row's label. Keys such as HOME,
	 * OTHER, CUSTOM, MOBILE, WORK and YAHOO are put more than once, and a HashMap keeps only the
	 * last put. Each of them therefore resolves to the resource of its last line in the static
	 * block, whatever the row's mimetype.
	 */
	private final static Map<String, Integer> flagMap = new HashMap<String, Integer>();
	
	/**
	 * Echoed back to the caller in the result intent; it is -1 when the intent has no groupId
	 * extra.
	 */
	private int groupId = 0;
	private RelativeLayout blankLayout;
	private TextView blankText;
	private ImageView combineBG;
	
	private LinearLayout groupLayout;
	private CombineViewManager combineViewManager;
    private View buttonDiv;
	
	/**
	 * Contact ids to merge, taken from the intent or, when the intent has none, from saved state.
	 */
	private ArrayList<Integer> ids = null;
	private MergeContactDao mergeContactDao = null;
	private List<Field> fullFields = null; //全量数据
	/**
	 * Every loaded field keyed by its _id. Each checkbox carries that id as its tag, so
	 * buildSelectedFields can find the field again.
	 */
	private Map<Integer, Field> fieldMap = null;
	/**
	 * Filled by buildSelectedFields from the ticked boxes plus iconField, and passed to
	 * mergeOneGroup together with fullFields.
	 */
	private List<Field> selectedFields = null; //选中数据
	private List<CombineCheckBox> allSelectedCheckBoxs = null; //所有选中的checkbox
	/**
	 * Holds the last NAME seen by fillData until buildSelectedFields replaces it with the text of
	 * a ticked name box; returned to the caller.
	 */
	private String contactName = "";
	/**
	 * Numbers of the ticked phone rows joined by newlines; returned as the phone extra.
	 */
	private StringBuilder phoneString = null;
	/**
	 * cid of the ticked NAME field; stays 0 if no name box is ticked.
	 */
	private int cid = 0;
	
	private boolean isCombine = true; // 多于一个联系人时为 true
	 
	/**
	 * Seen phone keys, each made of number plus type label; see the phone branch of fillData.
	 */
	private List<String> phoneCache = null;
	private List<String> phoneTypeCache = null;
	/**
	 * Seen keys for every category except phones, each a value plus a mimetype suffix. The suffix
	 * keeps equal text in two categories apart, so "Tom" as a nickname and "Tom" as a relation
	 * both get a row.
	 */
	private List<String> combineCache = null;
	
	/**
	 * First IMAGE field with photo bytes. It gets no checkbox and is appended to the selected
	 * fields whenever it is set.
	 */
	private Field iconField = null;
	
	/**
	 * Number of distinct name rows created, handed to the name view as its checkbox count.
	 */
	private int nameCheckBoxCount = 0;
	
	static {
		flagMap.put("CUSTOM", R.string.combine_phone_type_custom);
		flagMap.put("ASSISTANT", R.string.combine_phone_type_assistan);
		flagMap.put("CALLBACK", R.string.combine_phone_type_callback);
		flagMap.put("CAR", R.string.combine_phone_type_car);
		flagMap.put("COMPANY_MAIN", R.string.combine_phone_type_company_main);
		flagMap.put("FAX_WORK", R.string.combine_phone_type_fax_work);
		flagMap.put("FAX_HOME", R.string.combine_phone_type_fax_home);
		flagMap.put("HOME", R.string.combine_phone_type_home);
		flagMap.put("ISDN", R.string.combine_phone_type_isdn);
		flagMap.put("MAIN", R.string.combine_phone_type_main);
		flagMap.put("MMS", R.string.combine_phone_type_mms);
		flagMap.put("MOBILE", R.string.combine_phone_type_mobile);
		flagMap.put("OTHER", R.string.combine_phone_type_other);
		flagMap.put("OTHER_FAX", R.string.combine_phone_type_other_fax);
		flagMap.put("PAGER", R.string.combine_phone_type_pager);
		flagMap.put("RADIO", R.string.combine_phone_type_radio);
		flagMap.put("TELEX", R.string.combine_phone_type_telex);
		flagMap.put("TTY_TDD", R.string.combine_phone_type_tty_tdd);
		flagMap.put("WORK", R.string.combine_phone_type_work);
		flagMap.put("WORK_MOBILE", R.string.combine_phone_type_work_mobile);
		flagMap.put("WORK_PAGER", R.string.combine_phone_type_work_pager);
		
		flagMap.put("HOME", R.string.combine_email_type_home);
		flagMap.put("MOBILE", R.string.combine_email_type_mobile);
		flagMap.put("OTHER", R.string.combine_email_type_other);
		flagMap.put("WORK", R.string.combine_email_type_work);
		flagMap.put("CUSTOM", R.string.combine_email_type_custom);
		
		flagMap.put("BIRTHDAY", R.string.combine_event_type_birthday);
		flagMap.put("ANNIVERSARY", R.string.combine_event_type_anniversary);
		flagMap.put("OTHER", R.string.combine_event_type_other);
		
		flagMap.put("AIM", R.string.combine_im_type_aim);
		flagMap.put("CUSTOM", R.string.combine_im_type_custom);
		flagMap.put("GOOGLE_TALK", R.string.combine_im_type_gtalk);
		flagMap.put("ICQ", R.string.combine_im_type_icq);
		flagMap.put("JABBER", R.string.combine_im_type_jabber);
		flagMap.put("MSN", R.string.combine_im_type_msn);
		flagMap.put("NETMEETING", R.string.combine_im_type_netmeeting);
		flagMap.put("QQ", R.string.combine_im_type_qq);
		flagMap.put("SKYPE", R.string.combine_im_type_skype);
		flagMap.put("YAHOO", R.string.combine_im_type_yahoo);
		
		flagMap.put("KIXIN", R.string.combine_socianetwork_type_kixin);
		flagMap.put("OTHER", R.string.combine_socianetwork_type_other);
		flagMap.put("RENREN", R.string.combine_socianetwork_type_renren);
		flagMap.put("YAHOO", R.string.combine_socianetwork_type_yahoo);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setActivityName("combine");
		// The tap that opened this screen closed the shared gate; the screen's own taps pass it.
		OperationEnableTimer.clearEnable();
		setContentView(R.layout.combine_layout);
		fieldMap = new HashMap<Integer, Field>();
		phoneCache = new ArrayList<String>();
		phoneTypeCache = new ArrayList<String>();
		combineCache = new ArrayList<String>();
		// The intent wins; saved state is read only when the intent gives no ids.
		Intent data = getIntent();
        ids = data.getIntegerArrayListExtra("ids");
        groupId = data.getIntExtra("groupId", -1);
		if ((ids == null || ids.size() == 0) && savedInstanceState != null) {
			ids = savedInstanceState.getIntegerArrayList("ids");
			groupId = savedInstanceState.getInt("groupId");
		}
		// finish() only schedules closing and the method carries on, which is why the loading
		// below is guarded by ids != null.
		if (ids == null || ids.size() == 0) {
			finish();
		}
		// initViews runs initRightForMainTopBar, which sets buttonDiv; that must happen before the
		// blank and view-state branches below touch it.
		initViews();
		initBlank();
		if (ids != null) {
			// One id gives false: rows are shown but can't be toggled, and initViewState hides the
			// merge button. Two or more ids give true.
			isCombine = ids.size() <= 1 ? false : true;
			mergeContactDao = MergerContactDaoFactory.getMergeContactDao(this);
			fullFields = mergeContactDao.getSelectContactByIds(ids);
			combineViewManager = new CombineViewManager(this);
			// When no fields load, the empty placeholder is shown and the merge button hidden
			// instead of building rows.
			if (fullFields == null || fullFields.isEmpty()) {
				blankLayout.setVisibility(View.VISIBLE);
				buttonDiv.setVisibility(View.GONE);
			} else {
				// Order matters: fillData creates the rows and sets the manager's can-add flags
				// that addCombineView2Layout reads.
				fillData();
				addCombineView2Layout();
				initViewState();
			}
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Lets onCreate restore the ids and group when the intent of a recreated screen carries no
		// ids.
		outState.putIntegerArrayList("ids", ids);
		outState.putInt("groupId", groupId);
		super.onSaveInstanceState(outState);
	}
	
	private void initViews() {
		groupLayout = (LinearLayout) findViewById(R.id.grouplayout);
		// Emptied first because buildSelectedFields casts every child of this layout to
		// CombineView.
		groupLayout.removeAllViews();
		initMainTopBar();
		initMainTopBarTitle();
		initLeftForMainTopBar();
		initRightForMainTopBar();
	}
	
	private void initBlank() {
		blankLayout = (RelativeLayout) findViewById(R.id.app_blank_tab);
		// The placeholder starts hidden and is shown only when onCreate loads no fields.
		blankLayout.setVisibility(View.GONE);
		blankText = (TextView) findViewById(R.id.blank_info);
		combineBG = (ImageView) findViewById(R.id.blank_bg);
		combineBG.setImageResource(R.drawable.combine_none);
		blankText.setText(R.string.no_contact);
	}
	
	private void initViewState() {
		if (!isCombine) {
			buttonDiv.setVisibility(View.GONE);
		} else {
			buttonDiv.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Walks fullFields once. Each mimetype branch gets its category view from the manager, marks
	 * it for adding and adds one checkbox per value not yet seen; every field, shown or not, is
	 * stored in fieldMap. The caches are reset first, so duplicates are judged only within this
	 * pass.
	 */
	private void fillData() {
		boolean isFirstName = true;
		boolean isFirstIcon = true;
		fieldMap = new HashMap<Integer, Field>();
		phoneCache = new ArrayList<String>();
		phoneTypeCache = new ArrayList<String>();
		combineCache = new ArrayList<String>();
		
		CombineView nameView = null;
      for (Field item : fullFields) {
    	  Data data = item.toData();
    	  int id = item._id;
    	  // Only the first IMAGE with non-null photo bytes is kept; later photos are ignored.
    	  if ("IMAGE".equals(item.mimetype)) {
    		  byte[] photoByte = data.data15;
    		  if (photoByte != null && isFirstIcon) {
    			  iconField = item;
    			  isFirstIcon = false;
    		  }
    	  } else if ("NAME".equals(item.mimetype)) {
    		  // Each distinct name becomes one checkbox, and only the first is ticked, so one name
    		  // starts selected. For example, the names "Ann", "Ann", "Anna" give two boxes with
    		  // "Ann" ticked.
    		  nameView = combineViewManager.getNameView(isCombine);
  			combineViewManager.setCanAddNameView(true);
  			contactName = MergeContactUtil.getContactName(data);
  			String key = contactName + "NAME";
  			if (!combineCache.contains(key)) {
  				combineCache.add(key);
  				CombineCheckBox nameCheckBox = new CombineCheckBox(this);
  				nameCheckBoxCount++;
  	  			nameCheckBox.setText(contactName);
  	  			nameCheckBox.setChecboxTag(id);
  	  			nameView.addChildCheckboxClickListener(nameCheckBox);
  	  			nameCheckBox.setChecked(isFirstName);
  	  			nameCheckBox.setClickable(isCombine);
  	  			nameView.addChildView(nameCheckBox);
  	  			isFirstName = false; 
  			}
  			// The count is refreshed after every NAME field, so the view ends up holding the
  			// number of distinct names.
  			nameView.setCheckBoxCount(nameCheckBoxCount);
    	  } else if ("PHONE".equals(item.mimetype)) {
    		  CombineView phoneView = combineViewManager.getPhoneView(isCombine);
    		  combineViewManager.setCanAddPhoneView(true);
    		  String phone = MergeContactUtil.buildPhoneNumber(data.data1);
    		  // The label resolves through flagMap. An unknown flag is used as its own text, and a
    		  // null flag gives null, so the key then reads "nullPHONE".
    		  String phoneType = getExtraStrByFlag(item.flag);
    		  String key = phone + "PHONE";
    		  String key1 = phoneType + "PHONE";
    		  // A phone entry is skipped only when the same number with the same type label was
    		  // seen before on one entry. For example, after "123/Home" and "456/Work", a later
    		  // "123/Work" is still shown, while a second "123/Home" is dropped.
    		  if (!phoneCache.contains(key + key1)) {
    			  phoneCache.add(key + key1);
    			  phoneTypeCache.add(key1);
    			  wrapperCombineModule(id, phone, phoneView, true, isCombine, phoneType, true);
    		  }
    	  } else if ("EMAIL".equals(item.mimetype)) {
    		  String email = data.data1;
    		  String emailType = getExtraStrByFlag(item.flag);
    		  // Empty values get no row and do not mark the email view for adding.
    		  if (email != null && !TextUtils.isEmpty(email)) {
    			  CombineView emailView = combineViewManager.getEmailView(isCombine);
        		  combineViewManager.setCanAddEmailView(true);
        		  String key = email + "EMAIL";
        		  if (!combineCache.contains(key)) {
        			  combineCache.add(key);
        			  wrapperCombineModule(id, email, emailView, true, isCombine, emailType, true);
        		  } 
    		  }
    	  } else if ("SIPADDRESS".equals(item.mimetype)) {
    		  String sipaddress = data.data1;
    		  if (sipaddress != null && !TextUtils.isEmpty(sipaddress)) {
    			  CombineView sipaddressView = combineViewManager.getSipAddressView(isCombine);
          		  combineViewManager.setCanAddSipAddressView(true);
          		  String key = sipaddress + "SIPADDRESS";
          		  if (!combineCache.contains(key)) {
          			  combineCache.add(key);
          			  // Sip addresses, addresses, nicknames, notes, relations, websites,
          			  // organizations and groups pass a null extra, so their rows show no type
          			  // label.
          			  wrapperCombineModule(id, sipaddress, sipaddressView, true, isCombine, null, false);
          		  } 
    		  }
    	  } else if ("ADDRESS".equals(item.mimetype)) {
    		  // Duplicate checks compare the string returned by getAddress, not the raw columns.
    		  String address = MergeContactUtil.getAddress(data);
    		  if (address != null && !TextUtils.isEmpty(address)) {
    			  CombineView addressView = combineViewManager.getAddressView(isCombine);
          		  combineViewManager.setCanAddAddressView(true);
          		  String key = address + "ADDRESS";
          		  if (!combineCache.contains(key)) {
          			  combineCache.add(key);
          			  wrapperCombineModule(id, address, addressView, true, isCombine, null, false);
          		  } 
    		  }
    	  } else if ("EVENT".equals(item.mimetype)) {
    		  String event = data.data1;
    		  String eventType = getExtraStrByFlag(item.flag);
    		  if (event != null && !TextUtils.isEmpty(event)) {
    			  CombineView eventView = combineViewManager.getEventView(isCombine);
          		  combineViewManager.setCanAddEventView(true);
          		  String key = event + "EVENT";
          		  if (!combineCache.contains(key)) {
          			  combineCache.add(key);
          			  wrapperCombineModule(id, event, eventView, true, isCombine, eventType, true);
          		  }
    		  }
    	  } else if ("IM".equals(item.mimetype)) {
    		  String im = data.data1;
    		  String imType = getExtraStrByFlag(item.flag);
    		  if (im != null && !TextUtils.isEmpty(im)) {
    			  CombineView imView = combineViewManager.getImView(isCombine);
          		  combineViewManager.setCanAddImView(true);
          		  String key = im + "IM";
          		  if (!combineCache.contains(key)) {
          			  combineCache.add(key);
          			  wrapperCombineModule(id, im, imView, true, isCombine, imType, true);
          		  }
    		  }
    	  } else if ("NICKNAME".equals(item.mimetype)) {
    		  String nickName = data.data1;
    		  if (nickName != null && !TextUtils.isEmpty(nickName)) {
    			  CombineView nickNameView = combineViewManager.getNickNameView(isCombine);
          		  combineViewManager.setCanAddNickNameView(true);
          		  String key = nickName + "NICKNAME";
          		  if (!combineCache.contains(key)) {
          			  combineCache.add(key);
          			  wrapperCombineModule(id, nickName, nickNameView, true, isCombine, null, false);
          		  }
    		  }
    	  } else if ("NOTES".equals(item.mimetype)) {
    		  String notes = data.data1;
    		  if (notes != null && !TextUtils.isEmpty(notes)) {
    			  CombineView notesView = combineViewManager.getNotesView(isCombine);
          		  combineViewManager.setCanAddNotesView(true);
          		  String key = notes + "NOTES";
          		  if (!combineCache.contains(key)) {
          			  combineCache.add(key);
          			  wrapperCombineModule(id, notes, notesView, true, isCombine, null, false);
          		  }
    		  }
    	  } else if ("SOCIALNETWORK".equals(item.mimetype)) {
    		  String socialNetwork = data.data1;
    		  String socialNetworkType = getExtraStrByFlag(item.flag);
    		  if (socialNetwork != null && !TextUtils.isEmpty(socialNetwork)) {
    			  CombineView socialNetworkView = combineViewManager.getSocialnetworkView(isCombine);
          		  combineViewManager.setCanAddSocialnetworkView(true);
          		  String key = socialNetwork + "SOCIALNETWORK";
          		  if (!combineCache.contains(key)) {
          			  combineCache.add(key);
          			  wrapperCombineModule(id, socialNetwork, socialNetworkView, true, isCombine, socialNetworkType, true);
          		  }
    		  }
    	  } else if ("RELATION".equals(item.mimetype)) {
    		  String relation = data.data1;
    		  if (relation != null && !TextUtils.isEmpty(relation)) {
    			  CombineView relationView = combineViewManager.getRelationView(isCombine);
          		  combineViewManager.setCanAddRelationView(true);
          		  String key = relation + "RELATION";
          		  if (!combineCache.contains(key)) {
          			  combineCache.add(key);
          			  wrapperCombineModule(id, relation, relationView, true, isCombine, null, false);
          		  }
    		  }
    	  } else if ("WEBSITES".equals(item.mimetype)) {
    		  String website = data.data1;
    		  if (website != null && !TextUtils.isEmpty(website)) {
    			  CombineView websiteView = combineViewManager.getWebsiteView(isCombine);
          		  combineViewManager.setCanAddWebsiteView(true);
          		  String key = website + "WEBSITES";
          		  if (!combineCache.contains(key)) {
          			  combineCache.add(key);
          			  wrapperCombineModule(id, website, websiteView, true, isCombine, null, false);
          		  }
    		  }
    	  } else if ("ORGANIZATION".equals(item.mimetype)) {
    		  String organization = MergeContactUtil.getOrganization(data);
    		  if (organization != null && !TextUtils.isEmpty(organization)) {
    			  CombineView organizationView = combineViewManager.getOrganizationView(isCombine);
          		  combineViewManager.setCanAddOrganizationView(true);
          		  String key = organization + "ORGANIZATION";
          		  if (!combineCache.contains(key)) {
          			  combineCache.add(key);
          			  wrapperCombineModule(id, organization, organizationView, true, isCombine, null, false);
          		  }
    		  }
    	  } else if ("GROUP".equals(item.mimetype)) {
    		  String group = data.data1;
    		  if (group != null && !TextUtils.isEmpty(group)) {
    			  // data1 holds a group id here and is turned into the group's name before the key
    			  // is built. Two groups with the same name therefore share one row, tagged with
    			  // the first field's id.
    			  group = mergeContactDao.getGroupName("" + group);
    			  CombineView groupView = combineViewManager.getGroupView(isCombine);
          		  combineViewManager.setCanAddGroupView(true);
          		  String key = group + "GROUP";
          		  if (!combineCache.contains(key)) {
          			  combineCache.add(key);
          			  wrapperCombineModule(id, group, groupView, true, isCombine, null, false);
          		  }
    		  }
    	  }
    	  // Stored for every field, including mimetypes with no branch and values dropped as
    	  // duplicates; a repeated _id keeps only the last field.
    	  fieldMap.put(id, item);
      }
      // Runs after the loop so the name view's final count is known.
      updateCombineView(nameView,nameCheckBoxCount,contactName);
	}

      /**
       * When exactly one distinct name exists, its single box is switched to check mode and its
       * extra is set to contactName and hidden; with two or more names nothing changes. If no NAME
       * field was loaded, the manager's name view is fetched instead.
       */
      private void updateCombineView(CombineView combineView, int nameCheckBoxCount, String contactName){
          if (combineView == null) {
              combineView = combineViewManager.getNameView(isCombine);
          }
          Log.d("combine_debug","updateCombineView "+combineView+" "+combineView.getCheckBoxCount());
          if(combineView != null && combineView.getCheckBoxCount() == 1){
              CombineCheckBox checkBoxByIndex = combineView.getCheckboxByIndex(0);
              checkBoxByIndex.setCheckMode(true);
              checkBoxByIndex.setExtraVisibility(false);
              checkBoxByIndex.setExtraAttr(this);
              checkBoxByIndex.setExtra(contactName);
          }

      }
	
	/**
	 * Builds one row for a value. Clickability follows the isCombine field, and every caller
	 * passes isChecked true, so all non-name rows start ticked.
	 */
	private void wrapperCombineModule(int id, String data, CombineView combineView, boolean isChecked, boolean isClickable, String extra, boolean isVisible) {
		CombineCheckBox combineCheckBox = new CombineCheckBox(this);
		combineCheckBox.setChecboxTag(id);
		combineCheckBox.setChecked(isChecked);
		combineCheckBox.setClickable(isCombine);
		combineCheckBox.setText(data);
		// A null or empty label leaves the box without extra text, and isVisible is then ignored.
		if (extra != null && !TextUtils.isEmpty(extra)) {
			combineCheckBox.setExtra(extra);
			combineCheckBox.setExtraVisibility(isVisible);
		}
		combineView.addChildView(combineCheckBox);
	}
	
	/**
	 * Returns the localized label for a flag, the flag itself when it has no entry, and null for a
	 * null flag.
	 */
	private String getExtraStrByFlag(String flag) {
		Integer resId = flagMap.get(flag);
		return resId != null ? getString(resId) : flag;
	}
	
	/**
	 * Adds the populated category views in this fixed order, which sets their order on screen. It
	 * is independent of the order in which fillData met the fields: addresses come before sip
	 * addresses here, though fillData checks sip first.
	 */
	public void addCombineView2Layout() {
        if (combineViewManager.isCanAddNameView()) {
            groupLayout.addView(combineViewManager.getNameView(isCombine));
        }
		if (combineViewManager.isCanAddPhoneView()) {
			groupLayout.addView(combineViewManager.getPhoneView(isCombine));
		}
		if (combineViewManager.isCanAddEmailView()) {
			groupLayout.addView(combineViewManager.getEmailView(isCombine));
		}
		if (combineViewManager.isCanAddAddressView()) {
			groupLayout.addView(combineViewManager.getAddressView(isCombine));
		}
		if (combineViewManager.isCanAddSipAddressView()) {
			groupLayout.addView(combineViewManager.getSipAddressView(isCombine));
		}
		if (combineViewManager.isCanAddEventView()) {
			groupLayout.addView(combineViewManager.getEventView(isCombine));
		}
		if (combineViewManager.isCanAddImView()) {
			groupLayout.addView(combineViewManager.getImView(isCombine));
		}
		if (combineViewManager.isCanAddNickNameView()) {
			groupLayout.addView(combineViewManager.getNickNameView(isCombine));
		}
		if (combineViewManager.isCanAddNotesView()) {
			groupLayout.addView(combineViewManager.getNotesView(isCombine));
		}
		if (combineViewManager.isCanAddSocialnetworkView()) {
			groupLayout.addView(combineViewManager.getSocialnetworkView(isCombine));
		}
		if (combineViewManager.isCanAddRelationView()) {
			groupLayout.addView(combineViewManager.getRelationView(isCombine));
		}
		if (combineViewManager.isCanAddWebsiteView()) {
			groupLayout.addView(combineViewManager.getWebsiteView(isCombine));
		}
		if (combineViewManager.isCanAddOrganizationView()) {
			groupLayout.addView(combineViewManager.getOrganizationView(isCombine));
		}
		if (combineViewManager.isCanAddGroupView()) {
			groupLayout.addView(combineViewManager.getGroupView(isCombine));
		}
	}
	
	/**
	 * Called from doInBackground. Collects the ticked boxes of every category view in layout
	 * order, maps each tag back through fieldMap, and records name and phone data for the result.
	 * For example, ticked phones 123 and 456 give "123\n456\n", which is trimmed to "123\n456".
	 */
	private List<Field> buildSelectedFields(){
		selectedFields = new ArrayList<Field>();
		allSelectedCheckBoxs = new ArrayList<CombineCheckBox>();
		//计算选中
		for (int i=0;i<groupLayout.getChildCount();i++) {
			CombineView combineView = (CombineView) groupLayout.getChildAt(i);
			List<CombineCheckBox> selectedCheckBoxs = combineView.getSelectedCheckboxs();
			allSelectedCheckBoxs.addAll(selectedCheckBoxs);
		}
		phoneString = new StringBuilder();
		for (CombineCheckBox selectedBox : allSelectedCheckBoxs) {
			int fieldId = selectedBox.getCheckboxTag();
			Field currentField = fieldMap.get(fieldId);//根据ID获得字段
			// The phone text is the raw data1, not the string built by buildPhoneNumber for the
			// row.
			if ("PHONE".equals(currentField.mimetype)) {
				phoneString.append(currentField.toData().data1).append("\n");
			} else if ("NAME".equals(currentField.mimetype)) {
				// If several name boxes are ticked, the last one in layout order sets contactName
				// and cid.
				contactName = selectedBox.getText();
				cid = currentField.cid;
			}
			selectedFields.add(currentField);
		}
		if (phoneString.length() >= 1) {
			phoneString.delete(phoneString.length()-1, phoneString.length());
		}
		// The photo is added regardless of any tick, since it never had a checkbox.
		if (iconField != null) {
			selectedFields.add(iconField);
		}
		return selectedFields;
	}

    @Override
    protected void initMainTopBarTitle(){
        super.initMainTopBarTitle();
        _mainTopBar.setTitle(R.string.manual_merge);
    }

    @Override
    protected void initLeftForMainTopBar() {
        super.initLeftForMainTopBar();
        // 设置左边返回
        _mainTopBar.setOnClickLeftListener(true, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	ReaperUtil.trackUserAction("combineContactCombineReturn", "combine");
                CombineActivity.this.finish();
            }
        }, R.string.app_operate_btn_text_return);
    }

    @Override
    protected void initRightForMainTopBar(){
     // buttonDiv is set here, during initViews, and is later hidden for empty data or a single
     // contact.
     buttonDiv = findViewById(R.id.operation_layout);
     buttonDiv.setVisibility(View.VISIBLE);
     Button backupButton = (Button) findViewById(R.id.backupButton);
     // The layout's backup button is reused as the merge button.
     backupButton.setOnClickListener(combineListener);
     backupButton.setText(R.string.combine);
    }

	/**
	 * Checks the shared gate, then starts one CombineTask and closes the gate, so another tap
	 * while the merge runs does nothing.
	 */
	private View.OnClickListener combineListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ReaperUtil.trackUserAction("combineContactCombine", "combine");
			if (OperationEnableTimer.isEnable()) {
				new CombineTask().execute();
				OperationEnableTimer.disableOperation();
			}
		}
	};
	
	private class CombineTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Set when mergeOneGroup throws, and read in onPostExecute.
		 */
		private boolean failed = false;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showLoadingDialog(R.string.combine_ing);
		}
		@Override
		protected Void doInBackground(Void... params) {
			// Built before the merge so that selectedFields, contactName, cid and phoneString are
			// ready for the call and for the result.
			buildSelectedFields();
		      try {
		    	  // Exceptions from the merge are printed and recorded. onPostExecute still runs,
		    	  // and the caller receives RESULT_OK only after a merge that did not throw.
		    	  mergeContactDao.mergeOneGroup(fullFields, selectedFields);
		    	  // Reached only if the merge returned without throwing.
		    	  OperationEnableTimer.disableOperation(0L);
		      } catch (Exception e) {
		          failed = true;
		          e.printStackTrace();
		      }
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			ReaperUtil.trackUserAction("combineContactCombineFinish", "combine");
			hideLoadingDialog();
			// On failure the caller gets RESULT_CANCELED with no data.
			if (failed) {
				setResult(Activity.RESULT_CANCELED);
				finish();
				return;
			}
			doFinishActivity();
		}
	}
	
	private void doFinishActivity() {
		// contactName falls back to the last name fillData saw when no name box is ticked, and cid
		// then stays 0.
		Intent returnData = new Intent();
		returnData.putExtra("groupId", groupId);
        returnData.putExtra("contactName", contactName);
        if (phoneString != null) {
        	returnData.putExtra("phone", phoneString.toString());
        }
        returnData.putExtra("cid", cid);
        setResult(Activity.RESULT_OK, returnData);
        finish();
	}

	/**
	 * These base-class hooks do nothing on this screen.
	 */
	@Override
	protected void initSyncButton() {

	}

	@Override
	protected void initStatisticsData() {

	}

	@Override
	protected void refreshCloudData() {

	}

	@Override
	protected void showAccountName(String accountName) {

	}

	@Override
	protected void setCustomContentView() {

	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Resets the shared OperationEnableTimer state, as onCreate does, so this screen's state
		// does not carry over; the lists below are then emptied and dropped.
		OperationEnableTimer.clearEnable();
		OperationEnableTimer.disableOperation(0L);
		if (ids != null) {
			ids.clear();
			ids = null;
		}
		if (fullFields != null) {
			fullFields.clear();
			fullFields = null;
		}
		if (fieldMap != null) {
			fieldMap.clear();
			fieldMap = null;
		}
		if (selectedFields != null) {
			selectedFields.clear();
			selectedFields = null;
		}
		if (allSelectedCheckBoxs != null) {
			allSelectedCheckBoxs.clear();
			allSelectedCheckBoxs = null;
		}
		if (phoneCache != null) {
			phoneCache.clear();
			phoneCache = null;
		}
		if (phoneTypeCache != null) {
			phoneTypeCache.clear();
			phoneTypeCache = null;
		}
		if (combineCache != null) {
			combineCache.clear();
			combineCache = null;
		}
	}
}
