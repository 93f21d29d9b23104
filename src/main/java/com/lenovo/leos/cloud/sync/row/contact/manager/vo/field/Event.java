/*
 * Event field (birthday, anniversary, other or custom) that converts between the date text in the
 * data row's data1 and a JSON object holding year, month and day strings. fetchValueFromData
 * accepts several date shapes and builds the JSON. valueToData writes it back as year-month-day,
 * and writes nothing when any part is missing or not all digits. Flag labels map to type numbers
 * through a two-way table, with OTHER as the default label.
 */
package com.lenovo.leos.cloud.sync.row.contact.manager.vo.field;

import android.text.TextUtils;

import com.lenovo.leos.cloud.sync.row.contact.dao.po.Data;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class Event extends Field {
    public static final String FLAG_BIRTHDAY = "BIRTHDAY";
    public static final String FLAG_ANNIVERSARY = "ANNIVERSARY";
    public static final String FLAG_OTHER = "OTHER";

    /**
     * Used only to turn millisecond timestamps into yyyy-MM-dd in the device's default time zone.
     */
    private final DateFormat df = new SimpleDateFormat("yyyy-MM-dd");

    public static final String VAL_YEAR = "year";
    public static final String VAL_MONTH = "month";
    public static final String VAL_DAY = "day";

    public static final Bimap<String, Integer> FLAG_2_TYPE = new Bimap<String, Integer>();

    // 标签与 android Event 类型值的对应
    static {
        FLAG_2_TYPE.add(FLAG_CUSTOM, 0);
        FLAG_2_TYPE.add(FLAG_ANNIVERSARY, 1);
        FLAG_2_TYPE.add(FLAG_OTHER, 2);
        FLAG_2_TYPE.add(FLAG_BIRTHDAY, 3);
    }

    public Event() {
        mimetype = MIMETYPE_EVENT;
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
    protected void valueToData(Data data) {
        // value must be a JSONObject; anything else throws ClassCastException, which is printed,
        // and data1 is left unset.
        if (value != null) {
            try {
                JSONObject jsondate = (JSONObject) value;

                String year = jsondate.optString(VAL_YEAR);
                if (TextUtils.isEmpty(year) || (!TextUtils.isDigitsOnly(year))) {
                    return;
                }

                String month = jsondate.optString(VAL_MONTH);
                if (TextUtils.isEmpty(month) || (!TextUtils.isDigitsOnly(month))) {
                    return;
                }

                String day = jsondate.optString(VAL_DAY);
                if (TextUtils.isEmpty(day) || (!TextUtils.isDigitsOnly(day))) {
                    return;
                }
                // Parts are joined as given, without padding: year 2010, month 8 and day 5 give
                // 2010-8-5.
                StringBuilder dateValBuilder = new StringBuilder();
                dateValBuilder.append(year)
                        .append("-")
                        .append(month)
                        .append("-")
                        .append(day);
                data.data1 = dateValBuilder.toString();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    protected void fetchValueFromData(Data data) {
        try {
            String val = data.data1;
            if (val != null) {
                String[] dateArrary = null;

                //毫秒时间戳
                if (TextUtils.isDigitsOnly(val)) {
                    // Digits-only text is taken as milliseconds since the epoch. An empty string
                    // also counts as digits-only, fails parseLong and is caught, leaving value
                    // unchanged.
                    Date dt = new Date(Long.parseLong(val));
                    dateArrary = df.format(dt).split("-");
                }
                //2010/08/12
                if (-1 != val.indexOf("/")) {
                    dateArrary = val.split("/");
                }
                //2010-08-12
                if (-1 != val.indexOf("-")) {
                    // The checks run in order and a later match overwrites an earlier one, so text
                    // holding both / and - is split on -. A leading -- (the year-less form such as
                    // --08-12) loses one dash, giving an empty year, then 08 and 12, which
                    // valueToData later refuses to write.
                    dateArrary = (val.startsWith("--") ? val.substring(1) : val).split("-");
                }
                //2010.08.12
                if (-1 != val.indexOf(".")) {
                    // A dot outranks every earlier split, e.g. 2010.08.12 gives 2010, 08, 12.
                    dateArrary = val.split("\\.");
                }

                if (dateArrary != null) {
                    // Fewer than three parts throw ArrayIndexOutOfBoundsException, which is caught
                    // and leaves value untouched.
                    String year = dateArrary[0];
                    String month = dateArrary[1];
                    String day = dateArrary[2];
                    // Trailing time text is cut off the day, e.g. 2010-08-12T00 yields day 12.
                    if (day.length() > 2) {
                        day = day.substring(0, 2);
                    }
                    //存储为一个  json 对象
                    JSONObject jsondate = new JSONObject();
                    jsondate.put(VAL_DAY, day);
                    jsondate.put(VAL_MONTH, month);
                    jsondate.put(VAL_YEAR, year);
                    this.value = jsondate;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected String getNullFlagValue() {
        return FLAG_OTHER;
    }
}
