/*
 * Builds the change summary from add, update and delete counts. A single add uses the insert
 * resource, and several adds use the number followed by a literal phrase. Later phrases are
 * lowercased and comma-joined, the tip is appended, and the result goes through the inherited
 * format. A zero total returns the no-change text.
 */
package com.lenovo.leos.cloud.sync.common.message;

import android.content.Context;
import android.text.TextUtils;

import com.lenovo.leos.cloud.sync.row.R;

import java.util.Locale;

public class UrdunMessageBuilder extends Messagebuilder {
    protected UrdunMessageBuilder(Context context) {
        super(context);
    }

    @Override
    public String build(String tip, int model1, int mOpType, int... counter) {
        int sum = 0;
        for (int a : counter) {
            sum += a;
        }
        String string;
        if (sum == 0) {
            string = getString(R.string.result_nochange);
        } else {
            // Indexes 0 to 2 are read once the sum is non-zero, so at least three counters are
            // required.
            int countOfAdd = counter[0];
            int countOfUpdate = counter[1];
            int countOfDel = counter[2];
            StringBuffer sb = new StringBuffer();
            // A count of 1 uses the resource. A count of 3, for example, appends "3" and then the
            // literal text. Counts are passed raw, with no locale number conversion.
            if (countOfAdd == 1) {
                sb.append(getString(R.string.tip_insert_first_msg_3, countOfAdd));
            } else if (countOfAdd > 1) {
                sb.append(countOfAdd).append(" شامل کیے گیےہیں ");
            }
            if (countOfUpdate > 0) {
                if (sb.length() == 0) {
                    sb.append(getString(R.string.tip_update_first_msg_3, countOfUpdate));
                } else {
                    sb.append(", ");
                    sb.append(getString(R.string.tip_update_first_msg_3, countOfUpdate).toLowerCase(Locale.ENGLISH));
                }
            }
            if (countOfDel > 0) {
                if (sb.length() == 0) {
                    sb.append(getString(R.string.tip_delete_first_msg_3, countOfDel));
                } else {
                    sb.append(", ");
                    sb.append(getString(R.string.tip_delete_first_msg_3, countOfDel).toLowerCase(Locale.ENGLISH));
                }
            }
            // The tip is appended directly with no separator.
            if (!TextUtils.isEmpty(tip)) {
                sb.append(tip);
            }
            string = format(sb);
        }
        return string;
    }
}
