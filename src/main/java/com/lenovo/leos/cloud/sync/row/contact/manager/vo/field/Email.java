/*
 * Email field that maps its flag labels to Android email type numbers through a two-way table, so
 * Field's flag hooks can convert in both directions. An email whose type can't be resolved gets
 * the WORK label.
 */
package com.lenovo.leos.cloud.sync.row.contact.manager.vo.field;

public class Email extends Field {

    public static final String FLAG_HOME = "HOME";
    public static final String FLAG_WORK = "WORK";
    public static final String FLAG_OTHER = "OTHER";
    public static final String FLAG_MOBILE = "MOBILE";

    public static final Bimap<String, Integer> FLAG_2_TYPE = new Bimap<String, Integer>();

    // 标签与 android Email 类型值的对应
    static {
        // CUSTOM maps to 0, which Field treats as a custom label kept in data3.
        FLAG_2_TYPE.add(FLAG_CUSTOM, 0);
        FLAG_2_TYPE.add(FLAG_HOME, 1);
        FLAG_2_TYPE.add(FLAG_WORK, 2);
        FLAG_2_TYPE.add(FLAG_OTHER, 3);
        FLAG_2_TYPE.add(FLAG_MOBILE, 4);
    }

    public Email() {
        mimetype = MIMETYPE_EMAIL;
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
        return FLAG_WORK;
    }
}
