/*
 * Deletes selected apps from cloud backup by posting their package names to one or two server
 * endpoints, then builds a localized result message. start() picks the path from the URL it was
 * given: the link-only path sends one request, while the data path first sends the link removal
 * and then posts the given URL with the same package list. deleteAppLink writes the server code
 * into the shared result field and may overwrite msg, so start reads both after each call.
 * notifyFinish runs at the end, and addOtherFinishParam writes the message and timestamp into the
 * bundle it is handed.
 */
package com.lenovo.leos.cloud.sync.row.app.task;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.app.layout.ListItem;
import com.lenovo.leos.cloud.sync.row.common.activity.StatisticsInfoDataSource;
import com.lenovo.leos.cloud.sync.row.common.exception.BadHttpCodeException;
import com.lenovo.leos.cloud.sync.row.common.exception.ResourceNotFoundException;
import com.lenovo.leos.cloud.sync.row.common.exception.STAuthorizationException;
import com.lenovo.leos.cloud.sync.row.common.exception.ServiceException;
import com.lenovo.leos.cloud.sync.row.common.exception.UserCancelException;
import com.lenovo.leos.cloud.sync.row.common.task.TaskAdapter;
import com.lenovo.leos.cloud.sync.row.common.util.BaseNetWorker;
import com.lenovo.leos.cloud.sync.row.common.util.HttpURIMaker;
import com.lenovo.leos.cloud.sync.row.common.util.Utility;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeleteTaskAdapter extends TaskAdapter{

    private String delUrl;
    private List<ListItem> restoreList;
    /**
     * Server result code of the most recent request; when a request throws, it keeps its last
     * value, so start returns 0 if nothing answered before the exception.
     */
    private int result = 0;
    /**
     * Text reported on finish; deleteAppLink sets a failure text on a nonzero code, and start's
     * catch blocks replace it when a request throws.
     */
    private String msg = "";
    private int allSuccessCount;
    private long restoredTime;
    private Resources resources;
    public DeleteTaskAdapter(Context context, String url,
            List<ListItem> list) {
        super(context);
        this.delUrl = url;
        this.restoreList = list;
        // Captured at construction, not when start runs, and passed on as restoredTime.
        restoredTime = System.currentTimeMillis();
        this.resources = context.getResources();
    }

    @Override
    protected void addOtherFinishParam(Bundle bundle) {
        bundle.putString("message", msg);
        // Only the message and restoredTime carry values; the four counts are always written as
        // zero for a delete.
        bundle.putInt("countOfAdd", 0);
        bundle.putInt("countOfUpdate", 0);
        bundle.putInt("countOfDel", 0);
        bundle.putInt("countOfLocalMerge", 0);
        bundle.putInt("countOfCloudMerge", 0);
        bundle.putLong("restoredTime", restoredTime);
    }
    /*
     * 在后台线程刷新云端应用数量
     */
    private void aysnUpdateState() {
        // Refreshes the cloud app count on a separate thread so start does not wait for that
        // network call; the thread is not joined and its outcome is not reported.
        Thread updateState = new Thread(new Runnable() {
            @Override
            public void run() {
                StatisticsInfoDataSource.getInstance(context).doLoadCloudAppNumber();
            }
        });
        updateState.start();
    }
    @Override
    public String getStatusDiscription(int progressStatus) {
        return null;
    }

    @Override
    public int start() {
       try {
           int allDataCount = 0;
            // Link-only path: one request to the given URL; the success message is built only when
            // its result code is 0, otherwise msg keeps the failure text deleteAppLink set. For
            // any URL matching neither branch, no request is sent and start returns 0 with an
            // empty message.
            if("v3/removelink".equals(delUrl)) {
                 allDataCount = deleteAppLink(delUrl);
                if (result == 0) {
                msg = resources
                        .getString(R.string.document_delete_success,allDataCount);
                msg += resources
                        .getString(R.string.app_count);
                msg += resources
                        .getString(R.string.onekey_module_app);
                }
                
            } 
            // Data path: links are removed first through the link endpoint, then the given URL is
            // posted with the same package list.
            if("v3/removedatalink".equals(delUrl)){
                String laCount = "v3/removelink";
                allDataCount = deleteAppLink(laCount);
                // Saved because the second deleteAppLink call overwrites the result field.
                int linkResult = result;
                if (linkResult == 0) {
                msg = resources
                        .getString(R.string.document_delete_success,allDataCount);
                msg += resources
                        .getString(R.string.app_count);
                msg += resources
                        .getString(R.string.onekey_module_app);
                }
                //删除app数据
                int allDataDataCount = deleteAppLink(delUrl);
                // A failed link removal takes precedence over the second request's code in the
                // returned result.
                if (linkResult != 0) {
                    result = linkResult;
                } else
                if(allDataCount==allDataDataCount){
                    msg += resources
                            .getString(R.string.and);
                    msg += resources
                            .getString(R.string.onekey_module_app_data);
                }
                
            }
                
			// Reached only when no exception was thrown, so the cloud count is refreshed only
			// after the requests completed.
			aysnUpdateState();

        } catch (STAuthorizationException e) {
            // Each catch replaces msg but leaves result untouched.
            msg = this.resources.getString(R.string.dialog_authorization_error_message);
        } catch (UserCancelException e) {
            msg = this.resources.getString(R.string.lenovouser_psauthen_error9);
        } catch (ServiceException e) {
            msg = this.resources.getString(R.string.unknown_exception);
        } catch (ResourceNotFoundException e) {
            msg = this.resources.getString(R.string.unknown_exception);
        } catch (BadHttpCodeException e) {
            msg = this.resources.getString(R.string.unknown_exception);
        } catch (IOException e) {
            msg =  this.resources.getString(R.string.net_not_connect);
        } catch (JSONException e) {
            msg = this.resources.getString(R.string.unknown_exception);
        } finally {
            // Runs on success and on every exception, before start returns.
            notifyFinish();
        }


        // This is the server "result" from the last deleteAppLink call, so on the data path it
        // reflects the second request unless the link removal failed.
        return result;

    }
    /**
     * Builds the body from restoreList in order: with packages a.b and c.d it yields
     * {"applist":[{"pn":"a.b"},{"pn":"c.d"}]}, and an empty list gives {"applist":[]}. It is
     * rebuilt for each request, so both requests on the data path carry the same list.
     */
    private String buildRequestBody() throws JSONException {
        JSONObject json = new JSONObject();
        JSONArray applist = new JSONArray();
        for (ListItem info : restoreList) {
            JSONObject pnJson = new JSONObject();
            String pn = info.getPackageName();
            pnJson.put("pn", pn);
            applist.put(pnJson);
        }
        json.put("applist", applist);
        return json.toString();

    }
    /**
     * Posts the package list to the given endpoint (the parameter shadows the field) and returns
     * the server's count, or 0 when the result code is nonzero.
     */
    private int deleteAppLink(String delUrl) throws STAuthorizationException, IOException, ServiceException, ResourceNotFoundException, BadHttpCodeException, UserCancelException, JSONException {
        int allSuccessCount = 0;

            HttpURIMaker maker = Utility.getAppURIMaker(context, delUrl);
            String requestData = buildRequestBody();

            // A response body that is not JSON makes the next line throw JSONException, which
            // start catches.
            String response = BaseNetWorker.doPost(context, maker, requestData);
            JSONObject respJson = new JSONObject(response);
             // optInt yields 0 for a missing field, so a response without "result" counts as
             // success and one without "count" returns 0.
             result = respJson.optInt("result");
            if(result == 0){
                allSuccessCount = respJson.optInt("count");
            }else{
                msg = this.resources.getString(R.string.photo_album_operate_delete_msg_failed);
            }
        return allSuccessCount;
    }

}
