package com.lenovo.leos.cloud.sync.row.contact.manager.vo.field;

/**
 * A web address: the URL as a String in data1, its type in data2 (custom label in data3).
 */
public class Website extends Field {

    public static final Bimap<String, Integer> FLAG_2_TYPE = new Bimap<String, Integer>();

    // 标签与 android Website 类型值的对应
    static {
        FLAG_2_TYPE.add(FLAG_CUSTOM, 0);
        FLAG_2_TYPE.add("HOMEPAGE", 1);
        FLAG_2_TYPE.add("BLOG", 2);
        FLAG_2_TYPE.add("PROFILE", 3);
        FLAG_2_TYPE.add("HOME", 4);
        FLAG_2_TYPE.add("WORK", 5);
        FLAG_2_TYPE.add("FTP", 6);
        FLAG_2_TYPE.add("OTHER", 7);
    }

    public Website() {
        mimetype = MIMETYPE_WEBSITES;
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
