package com.lenovo.leos.cloud.sync.common.message;

import android.content.Context;

import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.common.util.Devices;

import java.util.Locale;

/**
 * English results. The base already puts English heads in the plural; this builder writes the
 * fail count in English order ("2 failed") where the base puts the localised word before the count.
 */
public class EnglishMessagebuilder extends Messagebuilder {

    protected EnglishMessagebuilder(Context context) {
        super(context);
    }

    /**
     * counts are add, update, delete and an optional fail count; the fail clause follows the
     * rest of the text.
     */
    @Override
    public String build(String head, int mode1ID, int mOpType, int... counts) {
        if (counts.length < 4 || counts[3] <= 0) {
            return super.build(head, mode1ID, mOpType, counts);
        }
        StringBuilder buff = new StringBuilder();
        if (counts[0] + counts[1] + counts[2] > 0) {
            buff.append(super.build(head, mode1ID, mOpType, counts[0], counts[1], counts[2]))
                    .append(", ");
        }
        buff.append(Devices.getLocaleNum(counts[3])).append(' ')
                .append(getString(R.string.result_failed).toLowerCase(Locale.ENGLISH));
        return format(buff);
    }
}
