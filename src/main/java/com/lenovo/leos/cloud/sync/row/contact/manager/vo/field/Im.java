package com.lenovo.leos.cloud.sync.row.contact.manager.vo.field;

import com.lenovo.leos.cloud.sync.row.contact.dao.po.Data;

/**
 * An instant-messaging handle as a String in data1. The flag names the protocol (data5); a custom
 * protocol is -1 with its name in data6.
 */
public class Im extends Field {

    public static final Bimap<String, Integer> FLAG_2_TYPE = new Bimap<String, Integer>();

    // 标签与 android Im 协议值的对应
    static {
        FLAG_2_TYPE.add(FLAG_CUSTOM, -1);
        FLAG_2_TYPE.add("AIM", 0);
        FLAG_2_TYPE.add("MSN", 1);
        FLAG_2_TYPE.add("YAHOO", 2);
        FLAG_2_TYPE.add("SKYPE", 3);
        FLAG_2_TYPE.add("QQ", 4);
        FLAG_2_TYPE.add("GOOGLE_TALK", 5);
        FLAG_2_TYPE.add("ICQ", 6);
        FLAG_2_TYPE.add("JABBER", 7);
        FLAG_2_TYPE.add("NETMEETING", 8);
    }

    public Im() {
        mimetype = MIMETYPE_IM;
    }

    @Override
    protected Integer getTypeId(String flagStr) {
        return FLAG_2_TYPE.getV(flagStr);
    }

    @Override
    protected String getFlagName(int typeId) {
        return FLAG_2_TYPE.getK(typeId);
    }

    @Override
    protected void fetchFlagFromData(Data data) {
        if (data.data5 != null) {
            try {
                int protocol = Integer.parseInt(data.data5);
                flag = protocol == -1 ? data.data6 : getFlagName(protocol);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        if (flag == null) {
            flag = getNullFlagValue();
        }
    }

    /**
     * An unknown flag is written as a custom protocol named by the flag.
     */
    @Override
    protected void flagToData(Data data) {
        Integer protocol = getTypeId(flag);
        if (protocol == null) {
            data.data5 = String.valueOf(-1);
            data.data6 = flag;
        } else {
            data.data5 = protocol.toString();
        }
    }
}
