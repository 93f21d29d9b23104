package com.lenovo.leos.cloud.sync.row.contact.manager.vo.field;

/**
 * An address as a JSON object: formattedAddress (data1), street, pobox, neighborhood, city,
 * region, postcode, country (data4 to data10). The type label is in data2/data3.
 */
public class StructuredPostal extends StructuredField {

    private static final String[] KEYS = {null, "formattedAddress", null, null, "street", "pobox",
            "neighborhood", "city", "region", "postcode", "country"};

    public static final Bimap<String, Integer> FLAG_2_TYPE = new Bimap<String, Integer>();

    // 标签与 android StructuredPostal 类型值的对应
    static {
        FLAG_2_TYPE.add(FLAG_CUSTOM, 0);
        FLAG_2_TYPE.add("HOME", 1);
        FLAG_2_TYPE.add("WORK", 2);
        FLAG_2_TYPE.add("OTHER", 3);
    }

    public StructuredPostal() {
        mimetype = MIMETYPE_ADDRESS;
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
