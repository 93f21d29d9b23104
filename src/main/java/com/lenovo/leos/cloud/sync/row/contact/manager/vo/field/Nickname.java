package com.lenovo.leos.cloud.sync.row.contact.manager.vo.field;

/**
 * A nickname: the name as a String in data1, its type in data2 (custom label in data3).
 */
public class Nickname extends Field {

    public static final Bimap<String, Integer> FLAG_2_TYPE = new Bimap<String, Integer>();

    // 标签与 android Nickname 类型值的对应
    static {
        FLAG_2_TYPE.add(FLAG_CUSTOM, 0);
        FLAG_2_TYPE.add("DEFAULT", 1);
        FLAG_2_TYPE.add("OTHER_NAME", 2);
        FLAG_2_TYPE.add("MAIDEN_NAME", 3);
        FLAG_2_TYPE.add("SHORT_NAME", 4);
        FLAG_2_TYPE.add("INITIALS", 5);
    }

    public Nickname() {
        mimetype = MIMETYPE_NICKNAME;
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
        return "DEFAULT";
    }
}
