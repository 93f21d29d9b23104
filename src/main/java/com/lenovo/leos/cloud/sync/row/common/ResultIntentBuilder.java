/*
 * Builds a result Intent carrying one int extra per module, with the value taken from each
 * bundle's "result" entry. A String moduleKey is used as the extra name as is; int keys 0, 1 and 2
 * map to the contact, sms and calllog names, and any other key adds nothing.
 */
package com.lenovo.leos.cloud.sync.row.common;

import android.content.Intent;
import android.os.Bundle;

import java.util.Collection;

public abstract class ResultIntentBuilder {

    private static void addResult(Bundle data, Intent intent) {
        String key = null;
        // The type is checked with get first, because getInt on a String value would return the
        // default 0 and map it to contact.
        Object obj = data.get("moduleKey");
        if (obj instanceof String) {
            key = (String) obj;
        } else {
            int module = data.getInt("moduleKey");
            switch (module) {
                case 0:
                    key = "contact";
                    break;
                case 1:
                    key = "sms";
                    break;
                case 2:
                    key = "calllog";
                    break;
                default:
                    break;
            }
        }
        // Example: module key 3 matches no case, so that bundle adds no extra.
        if (key == null) {
            return;
        }
        int result = data.getInt("result");
        intent.putExtra(key, result);
    }

    public static Intent build(Bundle data) {
        Intent intent = new Intent();
        addResult(data, intent);
        return intent;
    }

    /**
     * Bundles with the same key overwrite each other, so the last one in the collection's order
     * wins.
     */
    public static Intent build(Collection<Bundle> tasks) {
        Intent intent = new Intent();
        for (Bundle task : tasks) {
            addResult(task, intent);
        }
        return intent;
    }

}
