package com.lenovo.leos.cloud.sync.row.contact.manager.vo.field;

/**
 * An organization as a JSON object: company (data1), title, department, jobDescription, symbol,
 * phoneticName, officeLocation (data4 to data9). The type label is in data2/data3.
 */
public class Organization extends StructuredField {

    private static final String[] KEYS = {null, "company", null, null, "title", "department",
            "jobDescription", "symbol", "phoneticName", "officeLocation"};

    public static final Bimap<String, Integer> FLAG_2_TYPE = new Bimap<String, Integer>();

    // 标签与 android Organization 类型值的对应
    static {
        FLAG_2_TYPE.add(FLAG_CUSTOM, 0);
        FLAG_2_TYPE.add("WORK", 1);
        FLAG_2_TYPE.add("OTHER", 2);
    }

    public Organization() {
        mimetype = MIMETYPE_ORGANIZATION;
    }

    @Override
    protected String[] getKeys() {
        return KEYS;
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
