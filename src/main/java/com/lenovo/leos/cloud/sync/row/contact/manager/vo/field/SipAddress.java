package com.lenovo.leos.cloud.sync.row.contact.manager.vo.field;

/**
 * A SIP address: the address as a String in data1, its type in data2 (custom label in data3).
 */
public class SipAddress extends Field {

    public static final Bimap<String, Integer> FLAG_2_TYPE = new Bimap<String, Integer>();

    // 标签与 android SipAddress 类型值的对应
    static {
        FLAG_2_TYPE.add(FLAG_CUSTOM, 0);
        FLAG_2_TYPE.add("HOME", 1);
        FLAG_2_TYPE.add("WORK", 2);
        FLAG_2_TYPE.add("OTHER", 3);
    }

    public SipAddress() {
        mimetype = MIMETYPE_SIPADDRESS;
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
    protected String getNullFlagValue() {
        return "OTHER";
    }
}
