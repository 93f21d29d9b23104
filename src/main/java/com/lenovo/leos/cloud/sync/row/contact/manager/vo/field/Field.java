/*
 * Base type for one piece of contact data (name, phone, email and so on) and the converter between
 * three forms: an Android data row (Data), a JSON object keyed t/f/v, and this object. The
 * newInstance factories pick the subclass from the protocol mimetype or the Android mimetype, then
 * fill flag and value through overridable hooks. toData runs the reverse hooks and maps the
 * mimetype back. Subclasses supply the flag-to-type table through getTypeId/getFlagName and a
 * default flag, and may override value handling. compareTo orders fields by mimetype, then flag,
 * then a key-sorted text of the value.
 */
package com.lenovo.leos.cloud.sync.row.contact.manager.vo.field;

import android.text.TextUtils;

import com.lenovo.leos.cloud.sync.row.common.util.JSONUtil;
import com.lenovo.leos.cloud.sync.row.contact.dao.po.Data;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Field implements Comparable<Field>, Serializable {
    private static final long serialVersionUID = 6862062152288332591L;

    /**
     * 主键
     */
    public int _id;

    /**
     * Set from Data.raw_contact_id by newInstance(Data); toData does not write it back.
     */
    public int cid;

    public String sid;

    public int stared;

    /**
     * Holds whatever fetchValueFromData or the JSON v entry supplied; Event keeps a JSONObject
     * here, and toString renders any JSONObject with its keys sorted.
     */
    public Object value;

    /**
     * 信息标签,假如 phone, 值: work
     */
    public String flag; // -1:None
    /**
     * 该值为协议定义值,需要和 android sdk 定义值做转化
     */
    public String mimetype;

    /**
     * Flag used when no label applies, and the default that getNullFlagValue returns.
     */
    public static final String NA_FLAG = "-1";

    // 以下值为lenovo 协议定义值
    public static final String MIMETYPE_NAME = "NAME";
    public static final String MIMETYPE_EMAIL = "EMAIL";
    public static final String MIMETYPE_PHONE = "PHONE";
    public static final String MIMETYPE_ADDRESS = "ADDRESS";
    public static final String MIMETYPE_SIPADDRESS = "SIPADDRESS";
    public static final String MIMETYPE_EVENT = "EVENT";
    public static final String MIMETYPE_IM = "IM";
    public static final String MIMETYPE_NICKNAME = "NICKNAME";
    public static final String MIMETYPE_NOTES = "NOTES";
    public static final String MIMETYPE_SOCIALNETWORK = "SOCIALNETWORK";
    public static final String MIMETYPE_RELATION = "RELATION";
    public static final String MIMETYPE_WEBSITES = "WEBSITES";
    public static final String MIMETYPE_ORGANIZATION = "ORGANIZATION";
    public static final String MIMETYPE_PHOTO = "IMAGE";
    public static final String MIMETYPE_GROUP = "GROUP"; // 分组成员
    /**
     * Has no entry in the Android mimetype table and no newInstance branch, so toData on such a
     * field maps to the note mimetype.
     */
    public static final String MIMETYPE_IDENTITY = "MIMETYPE_IDENTITY";

    public static final String FLAG_CUSTOM = "CUSTOM"; //自定义

    public static final String ANDROID_MIMETYPE_X_SIPADDRESS = "vnd.android.cursor.item/sip_address";
    public static final String ANDROID_MIMETYPE_X_SOCIALNETWORK = "vnd.android.cursor.item/socialnetwork";

    /**
     * Protocol-to-Android table read only by toData; newInstance(Data) tests the Android strings
     * directly instead of reading this map.
     */
    private static final Map<String, String> lenovo2androidMimeType = new HashMap<String, String>();

    static {

        lenovo2androidMimeType.put(MIMETYPE_NAME, "vnd.android.cursor.item/name");
        lenovo2androidMimeType.put(MIMETYPE_EMAIL, "vnd.android.cursor.item/email_v2");
        lenovo2androidMimeType.put(MIMETYPE_PHONE, "vnd.android.cursor.item/phone_v2");
        lenovo2androidMimeType.put(MIMETYPE_ADDRESS, "vnd.android.cursor.item/postal-address_v2");
        lenovo2androidMimeType.put(MIMETYPE_SIPADDRESS, ANDROID_MIMETYPE_X_SIPADDRESS);
        lenovo2androidMimeType.put(MIMETYPE_EVENT, "vnd.android.cursor.item/contact_event");
        lenovo2androidMimeType.put(MIMETYPE_IM, "vnd.android.cursor.item/im");
        lenovo2androidMimeType.put(MIMETYPE_NICKNAME, "vnd.android.cursor.item/nickname");
        lenovo2androidMimeType.put(MIMETYPE_NOTES, "vnd.android.cursor.item/note");
        lenovo2androidMimeType.put(MIMETYPE_SOCIALNETWORK, ANDROID_MIMETYPE_X_SOCIALNETWORK);
        lenovo2androidMimeType.put(MIMETYPE_RELATION, "vnd.android.cursor.item/relation");
        lenovo2androidMimeType.put(MIMETYPE_WEBSITES, "vnd.android.cursor.item/website");
        lenovo2androidMimeType.put(MIMETYPE_ORGANIZATION, "vnd.android.cursor.item/organization");
        lenovo2androidMimeType.put(MIMETYPE_PHOTO, "vnd.android.cursor.item/photo");
        lenovo2androidMimeType.put(MIMETYPE_GROUP, "vnd.android.cursor.item/group_membership");

    }

    /**
     * Returns null for any unknown mimetype, including IDENTITY, so callers must check the result.
     */
    public static Field newInstance(String mimetype) {
        Field field = null;
        if (MIMETYPE_NAME.equals(mimetype)) {
            field = new StructuredName();
        } else if (MIMETYPE_EMAIL.equals(mimetype)) {
            field = new Email();
        } else if (MIMETYPE_PHONE.equals(mimetype)) {
            field = new Phone();
        } else if (MIMETYPE_ADDRESS.equals(mimetype)) {
            field = new StructuredPostal();
        } else if (MIMETYPE_EVENT.equals(mimetype)) {
            field = new Event();
        } else if (MIMETYPE_IM.equals(mimetype)) {
            field = new Im();
        } else if (MIMETYPE_NOTES.equals(mimetype)) {
            field = new Note();
        } else if (MIMETYPE_RELATION.equals(mimetype)) {
            field = new Relation();
        } else if (MIMETYPE_WEBSITES.equals(mimetype)) {
            field = new Website();
        } else if (MIMETYPE_ORGANIZATION.equals(mimetype)) {
            field = new Organization();
        } else if (MIMETYPE_PHOTO.equals(mimetype)) {
            field = new Photo();
        } else if (MIMETYPE_GROUP.equals(mimetype)) { //分组
            field = new GroupMembership();
        } else if (MIMETYPE_NICKNAME.equals(mimetype)) { //昵称
            field = new Nickname();
        } else if (MIMETYPE_SIPADDRESS.equals(mimetype)) { //sip 地址
            field = new SipAddress();
        } else if (MIMETYPE_SOCIALNETWORK.equals(mimetype)) { //社交网络
            field = new SocialNetwork();
        }
        return field;
    }

    /**
     * Hooks run in a fixed order: flag first, then value, and the id, sid and stared values are
     * copied after that. A null data or an unknown Android mimetype gives null.
     */
    public static Field newInstance(Data data) {
        Field field = null;
        if (data != null) {
            String dataMimeType = data.mimetype;
            if ("vnd.android.cursor.item/name".equals(dataMimeType)) { // 姓名
                field = new StructuredName();
            } else if ("vnd.android.cursor.item/email_v2".equals(dataMimeType)) {
                field = new Email();
            } else if ("vnd.android.cursor.item/phone_v2".equals(dataMimeType)) {
                field = new Phone();
            } else if ("vnd.android.cursor.item/postal-address_v2".equals(dataMimeType)) {
                field = new StructuredPostal();
            } else if ("vnd.android.cursor.item/contact_event".equals(dataMimeType)) {
                field = new Event();
            } else if ("vnd.android.cursor.item/im".equals(dataMimeType)) {
                field = new Im();
            } else if ("vnd.android.cursor.item/note".equals(dataMimeType)) {
                field = new Note();
            } else if ("vnd.android.cursor.item/relation".equals(dataMimeType)) {
                field = new Relation();
            } else if ("vnd.android.cursor.item/website".equals(dataMimeType)) {
                field = new Website();
            } else if ("vnd.android.cursor.item/organization".equals(dataMimeType)) {
                field = new Organization();
            } else if ("vnd.android.cursor.item/photo".equals(dataMimeType)) {
                field = new Photo();
            } else if ("vnd.android.cursor.item/group_membership".equals(dataMimeType)) {//分组
                field = new GroupMembership();
            } else if ("vnd.android.cursor.item/nickname".equals(dataMimeType)) {//昵称
                field = new Nickname();

            }
            //处理android 平台特定 sip 地址
            else if (ANDROID_MIMETYPE_X_SIPADDRESS.equals(dataMimeType)) {
                field = new SipAddress();
            }
            //android 平台 mimetype SOCIALNETWORK 处理
            else if (ANDROID_MIMETYPE_X_SOCIALNETWORK.equals(dataMimeType)) {
                field = new SocialNetwork();
            }
            if (field != null) {
                field.fetchFlagFromData(data);
                field.fetchValueFromData(data);
                field._id = data._id;        //data 主键
                field.cid = data.raw_contact_id;
                //sid
                field.sid = data.sid;
                field.stared = data.stared;
            }
        }
        return field;
    }

    /**
     * The JSON t entry names the protocol mimetype, f the flag and v the value; a missing t
     * becomes an empty string and yields null.
     */
    public static Field newInstance(JSONObject jsonfield) {
        Field field = null;
        if (jsonfield != null) {
            field = newInstance(jsonfield.optString("t"));
        }
        if (field != null) {
            field.fetchFlagFromJson(jsonfield);
            field.fetchValueFromJson(jsonfield);
        }

        return field;
    }

    /**
     * Only _id, the mimetype and whatever flagToData and valueToData write are set; cid, sid and
     * stared are not copied.
     */
    public Data toData() {
        Data data = new Data();
        flagToData(data);
        valueToData(data);
        data._id = this._id; //data 主键
        data.mimetype = mimetypeProtocol2Android(this.mimetype);
        return data;
    }


    /**
     * Returns null here, so flagToData treats every flag as custom unless a subclass supplies a
     * table.
     */
    protected Integer getTypeId(String flagStr) {
        return null;
    }

    protected String getFlagName(int flagId) {
        return null;
    }

    /**
     * A null or unknown protocol type falls back to the note mimetype.
     */
    private static String mimetypeProtocol2Android(String protocol) {
        String androidtype = lenovo2androidMimeType.get(protocol);
        if (androidtype == null) {
            // 无法识别的，转换为Note
            androidtype = "vnd.android.cursor.item/note";
        }
        return androidtype;
    }

    protected void fetchValueFromData(Data data) {
        this.value = data.data1;
    } //name val = data.data1 一个一个在子类里面覆盖

    protected void fetchValueFromJson(JSONObject jsonfield) {
        this.value = jsonfield.opt("v");
    }

    //fetch val = data.data2 + data.data3 有则fetch ,没有则取默认
    protected void fetchFlagFromData(Data data) {
        // data2 holds the Android type number as text. 0 means a custom label read from data3; any
        // other number is looked up in the subclass table. A non-numeric data2 throws
        // NumberFormatException, which is printed and ignored.
        if (data != null && data.data2 != null) {
            try {
                int typeId = Integer.parseInt(data.data2);
                if (typeId == 0) {  //自定义类型, 在该种情况下才设置值.
                    this.flag = data.data3;
                } else {
                    this.flag = this.getFlagName(typeId);
                }
            } catch (Exception nfe) {
                nfe.printStackTrace();

            }
        }

        // Falls back to the subclass default when data2 was absent, unparsable or unknown to the
        // table, or when it was custom with a null data3. A flag already set before the call and
        // not overwritten is kept.
        if (flag == null) {
            flag = this.getNullFlagValue();
        }

    }

    protected String getNullFlagValue() {
        return NA_FLAG;
    }

    //fetch val = jsonfield.optString("f");
    protected void fetchFlagFromJson(JSONObject jsonField) {
        // A missing f gives an empty string, not null, so the default flag never applies on the
        // JSON path.
        this.flag = jsonField.optString("f");
    }

    protected void flagToData(Data data) {
        // Reverse of fetchFlagFromData: a flag absent from the subclass table, null included, is
        // written as type 0 with the label in data3. For example, an Email flag HOME writes data2
        // = 1 and leaves data3 alone.
        Integer typeId = this.getTypeId(this.flag);
        if (typeId == null) { //自定义flag 值
            data.data2 = String.valueOf(0);
            data.data3 = this.flag;
        } else {
            data.data2 = typeId.toString();
        }
    }

    protected void valueToData(Data data) {
        // Values are written as text, so a JSONObject value would be stored as its JSON string.
        data.data1 = this.value == null ? null : String.valueOf(this.value);
    }

    @Override
    public String toString() {
        if (this.value == null) {
            return "";
        }
        boolean isJson = this.value instanceof JSONObject;
        return isJson ? this.jsonToChecksumString((JSONObject) this.value)
                : this.value.toString();
    }

    @Override
    public int compareTo(Field f) {
        // A null argument sorts before this field.
        if (f == null) return 1;
        String tV, fV;

        //比较 mimetype 值一致....
        tV = this.mimetype == null ? "" : this.mimetype;
        // Null mimetypes and flags count as empty strings, so they sort before any named type or
        // label.
        fV = f.mimetype == null ? "" : f.mimetype;
        if (!tV.equals(fV)) {
            return tV.compareTo(fV);
        }

        //比较 flag 值一致
        tV = this.flag == null ? "" : this.flag;
        fV = f.flag == null ? "" : f.flag;
        if (!tV.equals(fV)) {
            return tV.compareTo(fV);
        }

        //toString 将json 值按key 排序后比较.
        tV = this.toString();
        // The last tie-break is toString, so two JSON values with the same keys and values in a
        // different order compare equal.
        fV = f.toString();
        return tV.compareTo(fV);
    }


    /**
     * Holds the first result of jsonToChecksumString for the life of this object. It is not
     * cleared when value changes, and it is returned even for a different json argument.
     */
    private String sortCacheString = null;

    protected String jsonToChecksumString(JSONObject json) {
        if (json == null) {
            return "";
        }
        if (sortCacheString != null) { //性能优化.
            return sortCacheString;
        }
        final Iterator<String> keys = json.keys();
        final StringBuffer sb = new StringBuffer("{");
        //put keys
        final String[] list = new String[json.length()];
        int i = 0;
        while (keys.hasNext()) {
            String key = keys.next();
            list[i++] = key;
        }

        // Sorting the keys makes the text independent of insertion order: {b:2,a:1} and {a:1,b:2}
        // both render a before b.
        Arrays.sort(list);

        for (int j = 0; j < list.length; j++) {
            final String key = list[j];
            final String vo = json.optString(key);
            //对结果进行过滤,等于null 或者空,丢掉.
            if (!(vo == null || vo.length() == 0)) {
                // A length above 1 means an entry already follows the opening brace, so a comma is
                // needed.
                if (sb.length() > 1) {
                    sb.append(',');
                }
                sb.append(JSONUtil.quote(key));
                sb.append(':');
                sb.append(JSONUtil.valueToString(vo));
            }
        }
        sb.append('}');
        sortCacheString = sb.toString();
        return sortCacheString;
    }

    /**
     * optString turns a missing key into an empty string, so a missing or empty entry adds
     * nothing.
     */
    protected void appendIfNotEmpty(StringBuilder sb, JSONObject json, String key) {
        String n = json.optString(key);
        if (!TextUtils.isEmpty(n)) {
            sb.append(n);
        }
    }

    protected void putIfNotEmpty(JSONObject json, String key, String value) throws JSONException {
        if (!TextUtils.isEmpty(value)) {
            json.put(key, value);
        }
    }
}
