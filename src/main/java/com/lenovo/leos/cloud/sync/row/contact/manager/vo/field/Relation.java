package com.lenovo.leos.cloud.sync.row.contact.manager.vo.field;

/**
 * A related person: the name as a String in data1, the relation in data2 (custom label in data3).
 */
public class Relation extends Field {

    public static final Bimap<String, Integer> FLAG_2_TYPE = new Bimap<String, Integer>();

    // 标签与 android Relation 类型值的对应
    static {
        FLAG_2_TYPE.add(FLAG_CUSTOM, 0);
        FLAG_2_TYPE.add("ASSISTANT", 1);
        FLAG_2_TYPE.add("BROTHER", 2);
        FLAG_2_TYPE.add("CHILD", 3);
        FLAG_2_TYPE.add("DOMESTIC_PARTNER", 4);
        FLAG_2_TYPE.add("FATHER", 5);
        FLAG_2_TYPE.add("FRIEND", 6);
        FLAG_2_TYPE.add("MANAGER", 7);
        FLAG_2_TYPE.add("MOTHER", 8);
        FLAG_2_TYPE.add("PARENT", 9);
        FLAG_2_TYPE.add("PARTNER", 10);
        FLAG_2_TYPE.add("REFERRED_BY", 11);
        FLAG_2_TYPE.add("RELATIVE", 12);
        FLAG_2_TYPE.add("SISTER", 13);
        FLAG_2_TYPE.add("SPOUSE", 14);
    }

    public Relation() {
        mimetype = MIMETYPE_RELATION;
    }

    @Override
    protected Integer getTypeId(String flagStr) {
        return FLAG_2_TYPE.getV(flagStr);
    }

    @Override
    protected String getFlagName(int typeId) {
        return FLAG_2_TYPE.getK(typeId);
    }
}
