package com.lenovo.leos.cloud.sync.row.contact.icc.task;

import android.content.Context;

import com.lenovo.leos.cloud.sync.row.common.task.Task;
import com.lenovo.leos.cloud.sync.row.contact.icc.entity.IccContact;
import com.lenovo.leos.cloud.sync.row.contact.icc.service.IccContactsServiceImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads all SIM contacts on a worker thread and hands them to a callback on that thread.
 */
public class IccContactQueryTask {

    public interface IccContactQueryCallback {
        /**
         * result is 0 on success; on failure it is Task.RESULT_ERROR with an empty list.
         */
        void onCallback(int result, List<IccContact> list);
    }

    public void queryIccContacts(final Context context, final IccContactQueryCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int result = Task.RESULT_OK;
                List<IccContact> contacts;
                try {
                    contacts = new IccContactsServiceImpl(context).queryAllIccContacts();
                } catch (Exception e) {
                    e.printStackTrace();
                    result = Task.RESULT_ERROR;
                    contacts = new ArrayList<IccContact>();
                }
                callback.onCallback(result, contacts);
            }
        }, "IccContact#Query").start();
    }
}
