package com.lenovo.leos.cloud.sync.row.app.layout;

import android.app.Activity;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.app.content.RestoredAppInfo;
import com.lenovo.leos.cloud.sync.row.app.utils.RegainAppDBUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Opened from the notification that ends a cloud app restore: lists the apps of the last restore
 * with their version and the time each was restored.
 */
public class RestoreAppReportActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.regain_app_finish_notify_title);
        List<String> lines = new ArrayList<String>();
        for (RestoredAppInfo app : RegainAppDBUtil.getInstance(this).getLastestRestoredAppInfos()) {
            Date time = new Date(app.getRestoredTime());
            lines.add(app.getAppName() + " (" + app.getVersionCode() + ")\n"
                    + DateFormat.getDateFormat(this).format(time) + " " + DateFormat.getTimeFormat(this).format(time));
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, lines));
        setContentView(list);
    }
}
