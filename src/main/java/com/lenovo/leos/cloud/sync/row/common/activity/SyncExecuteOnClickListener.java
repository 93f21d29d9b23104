/*
 * Forwards a click to a Handler as a message whose what is the clicked view's id, with arg1
 * carrying the module value when one is set.
 */
package com.lenovo.leos.cloud.sync.row.common.activity;

import android.os.Handler;
import android.os.Message;
import android.view.View;

public class SyncExecuteOnClickListener implements View.OnClickListener {

    private Handler handler;
    private int moduleValue;

    public SyncExecuteOnClickListener() {
        this(null);
    }

    public SyncExecuteOnClickListener(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void onClick(View v) {
        // Without a handler the click is ignored.
        if (handler != null) {
            Message msg = handler.obtainMessage(v.getId());
            // moduleValue starts at 0; zero or negative values leave arg1 untouched.
            if (moduleValue > 0) {
                msg.arg1 = moduleValue;
            }
            handler.sendMessage(msg);
        }
    }

    public Handler getHandler() {
        return handler;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void setModuleValue(int moduleValue) {
        this.moduleValue = moduleValue;
    }

}
