package com.lenovo.leos.cloud.sync.row.contact.icc.manager;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.lenovo.leos.cloud.sync.row.common.exception.UserCancelException;
import com.lenovo.leos.cloud.sync.row.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.row.common.task.ProgressableTask;
import com.lenovo.leos.cloud.sync.row.common.task.StepProgressListener;
import com.lenovo.leos.cloud.sync.row.common.task.TaskAdapter;
import com.lenovo.leos.cloud.sync.row.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.row.contact.dao.RawContactDao;
import com.lenovo.leos.cloud.sync.row.contact.dao.impl.ConatctDaoFactory;
import com.lenovo.leos.cloud.sync.row.contact.icc.entity.IccContact;
import com.lenovo.leos.cloud.sync.row.contact.icc.task.helper.IccContactChecksumBuilderImpl;
import com.lenovo.leos.cloud.sync.row.contact.icc.util.IccChecksumUtil;
import com.lenovo.leos.cloud.sync.row.contact.manager.vo.CheckSumVO;
import com.lenovo.leos.cloud.sync.row.contact.manager.vo.Contact;
import com.lenovo.leos.cloud.sync.row.contact.manager.vo.field.Email;
import com.lenovo.leos.cloud.sync.row.contact.manager.vo.field.Field;
import com.lenovo.leos.cloud.sync.row.contact.manager.vo.field.Phone;
import com.lenovo.leos.cloud.sync.row.contact.manager.vo.field.StructuredName;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Imports SIM contacts into the phone's contacts.
 */
public class IccContactManagerImpl {
    private static final IccContactManagerImpl instance = new IccContactManagerImpl();

    private IccContactManagerImpl() {
    }

    public static IccContactManagerImpl getInstance() {
        return instance;
    }

    /**
     * Starts the import on its own thread. The finish bundle holds "result" and "countOfAdd".
     */
    public ProgressableTask startImport(Context context, List<IccContact> contacts, ProgressListener listener) {
        final ImportTask task = new ImportTask(context, contacts);
        task.setProgressListener(listener);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                task.start();
            }
        }, "IccContact#Import");
        task.setTaskThread(thread);
        thread.start();
        return task;
    }

    /**
     * Adds each SIM contact as a new phone contact unless one with the same name, numbers and
     * emails exists already (core checksum of IccChecksumUtil, labels set as its builder sets them).
     * Progress: 0-20 reading the phone's contacts, 20-100 importing.
     */
    private static class ImportTask extends TaskAdapter {
        private static final int DB_COMMIT_SIZE = 50;
        private final List<IccContact> contacts;

        ImportTask(Context context, List<IccContact> contacts) {
            super(context);
            this.contacts = contacts == null ? new ArrayList<IccContact>() : contacts;
        }

        @Override
        public int start() {
            try {
                progressStatus = STATUS_ONGOING;
                notifyProgress(1);
                Map<CheckSumVO, Integer> existing = new IccContactChecksumBuilderImpl(context, this)
                        .buildIccChecksum(new StepProgressListener() {
                            @Override
                            public void onStepProgress(int cur, int total, Bundle bundle) {
                                notifyProgress((int) (20f * (cur + 1) / total));
                            }
                        });
                RawContactDao dao = ConatctDaoFactory.newRawConatactDao(context);
                ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
                int total = contacts.size();
                for (int i = 0; i < total; i++) {
                    if (isCancelled()) {
                        throw new UserCancelException();
                    }
                    List<Field> fields = toFields(contacts.get(i));
                    if (fields.size() > 0) {
                        CheckSumVO checksum = IccChecksumUtil.buildIccChecksumVo(new ArrayList<Field>(fields));
                        // Also skips a contact listed twice on the SIM.
                        if (checksum == null || !existing.containsKey(checksum)) {
                            if (checksum != null) {
                                existing.put(checksum, 0);
                            }
                            Contact contact = new Contact();
                            contact.fields.addAll(fields);
                            dao.buildCreateContactOpertions(ops, contact);
                            opAddCount++;
                            if (ops.size() > DB_COMMIT_SIZE) {
                                digestDBBatchOperation(ops);
                            }
                        }
                    }
                    notifyProgress(20 + 80 * (i + 1) / total);
                }
                digestDBBatchOperation(ops);
                result = RESULT_OK;
            } catch (UserCancelException e) {
                result = RESULT_CANCEL;
            } catch (Exception e) {
                e.printStackTrace();
                ReaperUtil.traceThrowableLog(e);
                result = RESULT_ERROR;
            } finally {
                notifyFinish();
            }
            return result;
        }

        private List<Field> toFields(IccContact c) throws JSONException {
            List<Field> fields = new ArrayList<Field>();
            if (!TextUtils.isEmpty(c.getName())) {
                Field name = new StructuredName();
                name.flag = Field.NA_FLAG;
                name.value = new JSONObject().put("givenName", c.getName());
                fields.add(name);
            }
            addField(fields, new Phone(), c.getNumber());
            addField(fields, new Phone(), c.getNumber2());
            addField(fields, new Email(), c.getEmails());
            return fields;
        }

        private void addField(List<Field> fields, Field field, String value) {
            if (!TextUtils.isEmpty(value)) {
                field.flag = Phone.FLAG_MOBILE;
                field.value = value;
                fields.add(field);
            }
        }

        @Override
        protected void addOtherFinishParam(Bundle params) {
            params.putInt(KEY_RESULT_ADD_COUNT, opAddCount);
        }

        @Override
        public String getStatusDiscription(int status) {
            return null;
        }
    }
}
