/*
 * A list adapter that shows groups of contacts proposed for merging, one row per group.
 * RefreshTask loads automatic and manual groups in the background, then builds allMergeList as the
 * auto groups, a null splitter row when manual groups exist, and the manual groups. getView builds
 * one CheckItem list per row position, caches it in allCheckItems, and queues contact photos for
 * ImageLoadThread, which starts an ImageLoadTask for each photo. The row buttons either open
 * CombineActivity with the group's ids or hand the group index to the hosting activity. getGroups
 * collects id sets for merging every group at once. The context is cast to
 * CombineContactMainActivity and to Activity, so it must be one.
 */
package com.lenovo.leos.cloud.sync.row.combine.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.combine.activitys.CombineActivity;
import com.lenovo.leos.cloud.sync.row.combine.activitys.CombineContactMainActivity;
import com.lenovo.leos.cloud.sync.row.combine.activitys.MyCheckGroupLayout;
import com.lenovo.leos.cloud.sync.row.combine.model.CheckItem;
import com.lenovo.leos.cloud.sync.row.combine.service.MergeContactDao;
import com.lenovo.leos.cloud.sync.row.combine.service.entity.ContactSimpleInfo;
import com.lenovo.leos.cloud.sync.row.common.util.OperationEnableTimer;
import com.lenovo.leos.cloud.sync.row.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.row.contact.dao.po.Data;
import com.lenovo.leos.cloud.sync.row.contact.manager.vo.field.Field;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CombineSelectListAdapter extends BaseAdapter {
    private List<List<ContactSimpleInfo>> autoMergeContactList = new ArrayList<List<ContactSimpleInfo>>();
    private MergeContactDao mergeDao;
    private Context mContext;
    /**
     * Keys are row positions in allMergeList, not indexes into the source lists. getView fills
     * entries lazily, removeGroup shifts them, and the splitter position maps to an empty list.
     */
    private Map<Integer,List<CheckItem>> allCheckItems;
    private List<List<ContactSimpleInfo>> manualCombineList = new ArrayList<List<ContactSimpleInfo>>();
    private List<List<ContactSimpleInfo>> allMergeList = new ArrayList<List<ContactSimpleInfo>>();
    /**
     * This is the position of the null splitter row, which equals the number of auto groups. It is
     * set only when manual groups exist and is otherwise left at 0. With 3 auto and 2 manual
     * groups, the rows are [a0, a1, a2, null, m0, m1] and the value is 3.
     */
    private int autoMergeSplitterIndicator;
    private LayoutInflater inflater;
    /**
     * The lock guards imageLoadQueue between getView on the UI thread and the loader thread.
     */
    private final Object imageLock = new Object();
    private View headerView;
    private boolean loadImage = true;
    ImageLoadThread imageLoadThread = null;
    /**
     * The loader takes entries from the end, so the photos queued most recently start first.
     */
    private LinkedList<ImageInfo> imageLoadQueue=new LinkedList<ImageInfo>();
    
    
    
    
    /**
     * When this is false, no loader thread starts and queued entries stay in the queue.
     */
    public void setLoadImage(boolean loadImage){
        this.loadImage = loadImage;
    }
    
    private static class ImageInfo{
        public int photoId;
        public CheckItem item;
        public ImageInfo(int photoId, CheckItem item){
            this.photoId = photoId;
            this.item = item;
        }
    }
    
    /**
     * The thread holds imageLock for the whole drain, taking entries newest first and starting one
     * ImageLoadTask per entry, and it returns once the queue is empty. A task that fails to start
     * is logged, and the loop goes on with the next entry.
     */
    private class ImageLoadThread extends Thread{
        @Override
        public void run() {
            super.run();
            synchronized (imageLock) {
                if(imageLoadQueue != null && !imageLoadQueue.isEmpty() && loadImage){
                    while(true){
                        final ImageInfo info = imageLoadQueue.getLast();
                        imageLoadQueue.removeLast();
                        try {
                            new ImageLoadTask().execute((Object)info.photoId, (Object)info.item);
                            if(imageLoadQueue.isEmpty())
                                return;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }
    
    /**
     * This is called after each enqueue and allows at most one live loader thread at a time.
     */
    public void startLoadImage(){
        if(imageLoadQueue == null || imageLoadQueue.isEmpty() || !loadImage){
            return;
        }
        
        if(imageLoadThread == null || !imageLoadThread.isAlive()){
            imageLoadThread = new ImageLoadThread();
            imageLoadThread.start();
        }
    }
    
    /**
     * Loading starts at once. The header's visibility and the activity's buttons are set only when
     * RefreshTask finishes.
     */
    public CombineSelectListAdapter(Context context,MergeContactDao mergeContactDao,View header){
        super();
        mContext = context;
        autoMergeContactList = new ArrayList<List<ContactSimpleInfo>>();
        mergeDao = mergeContactDao;
        allCheckItems = new HashMap<Integer, List<CheckItem>>();
        (new RefreshTask()).execute();
        inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        headerView = header;
    }

    /**
     * The rows and cached items are cleared, but the source lists and the splitter index are kept.
     */
    public void clearData() {
        allMergeList.clear();
        allCheckItems.clear();
        notifyDataSetChanged();
    }
    /**
     * This also resets the splitter to 0 and empties both source lists, so getGroups and
     * getRealCount then return nothing.
     */
    public void clearAutoMergeData(){
        allMergeList.clear();
        autoMergeSplitterIndicator=0;
        autoMergeContactList.clear();
        manualCombineList.clear();
        allCheckItems.clear();
        notifyDataSetChanged();
    }
    /**
     * The group's cached items are replaced by one finished item carrying the merged name, the
     * number and the bytes of the first IMAGE field found among the contact's data. getView hides
     * the buttons for that row afterwards.
     */
    public void showResult(int groupId,String userName,String phoneNumber,int itemId) {
        CheckItem item=new CheckItem();
        item.setFinish(true);
        item.setUserName(userName);
        item.setPhoneNumber(phoneNumber);
        List<Integer> all = mergeDao.getFullContactDataById(itemId);
        for (Integer id : all) {
            Field field = mergeDao.getFieldByFieldId(id);
            if(!"IMAGE".equals(field.mimetype))
                continue;
            Data data = field.toData();
            if(data.data15!=null){
                item.setImage(data.data15);
                break;
            }
        }

        List<CheckItem> checkItemList=new ArrayList<CheckItem>();
        if(allCheckItems.isEmpty()){
            this.notifyDataSetChanged();
        }else{
            // A groupId past the last row falls back to the key before it. With 5 rows and groupId
            // 5, key 4 is used.
            if(groupId<allMergeList.size())
                checkItemList=allCheckItems.get(groupId);
            else
                checkItemList=allCheckItems.get(groupId-1);
        }
        checkItemList.clear();
        checkItemList.add(item);
        this.notifyDataSetChanged();
    }
    
    /**
     * Returns one id set per group to merge. It first takes the checked ids of each cached group,
     * skipping nulls and duplicate sets. It then adds every non-null id of each auto-merge group
     * that has no cached items. With 5 auto groups and cached lists for positions 0 to 2,
     * groups 3 and 4 are added whole.
     */
    public ArrayList<Set<Integer>> getGroups(){
        int count = 0;
        ArrayList<Set<Integer>> groups = new ArrayList<Set<Integer>>();
        // The splitter's empty list yields a null set here and is skipped.
        for (List<CheckItem> checkItemList : allCheckItems.values()) {
            count++;
            Set<Integer> checkeds = getCheckedSet(checkItemList);
            if(checkeds != null && !groups.contains(checkeds))
                groups.add(checkeds);
        }
        
        int total = autoMergeContactList.size();
        
        if(total > 0){
            for(int i = 0; i < total; i++){
                // A group whose row was never drawn has no cache entry, so all of its contacts are
                // taken. The index i matches the row position because auto groups come first.
                if(allCheckItems.containsKey(i))
                    continue;
                List<ContactSimpleInfo> nocombined = autoMergeContactList.get(i);
                Set<Integer> cids = new HashSet<Integer>();
                for(ContactSimpleInfo info : nocombined){
                    if(info == null)
                        continue;
                    cids.add(info.getRawContactId());
                }
                
                groups.add(cids);
            }
        }
        return groups;
    }
    
    /**
     * Ids of checked items are collected until the set holds 21. A set with fewer than two ids
     * becomes null, so 1 checked item gives null and 25 checked items give 21 ids.
     */
    public Set<Integer> getCheckedSet(List<CheckItem> checkItemList){
        Set<Integer> ret = new HashSet<Integer>();
        for (CheckItem checkItem : checkItemList) {
            if(checkItem.getIsCheacked()==1 && ret.size() < 21)
                ret.add(checkItem.getCheckItemId());
        }
        if(ret.size() <= 1){
            ret = null;
        }
        
        return ret;
    }
    
    /**
     * Indices outside allMergeList are ignored. The cache keys and the splitter index after the
     * removed row move up by one.
     */
    public void removeGroup(int groupIndex){
        // The group is first removed from the auto list by equality, and the splitter moves up one
        // when it was found there. Otherwise the group is removed from the manual list. With rows
        // [a0, a1, null, m0], removing 0 moves keys 1, 2 and 3 to 0, 1 and 2, and the splitter
        // goes from 2 to 1.
        if(groupIndex < allMergeList.size()){
            List<ContactSimpleInfo> group = allMergeList.remove(groupIndex);
            if(!autoMergeContactList.remove(group)){
                manualCombineList.remove(group);
            }else{
                autoMergeSplitterIndicator--;
            }
            Map<Integer,List<CheckItem>> checkItems = new HashMap<Integer, List<CheckItem>>();
            for(Map.Entry<Integer,List<CheckItem>> entry : allCheckItems.entrySet()){
                if(entry.getKey() != groupIndex)
                    checkItems.put(entry.getKey() > groupIndex ? entry.getKey() - 1 : entry.getKey(), entry.getValue());
            }
            allCheckItems = checkItems;
            notifyDataSetChanged();
        }
    }
    
    /**
     * Rows are appended after the current contents. The splitter goes between auto and manual
     * groups only when manual groups exist.
     */
    private void addAllMergeList(){
        allMergeList.addAll(autoMergeContactList);
        if(manualCombineList.size() != 0){
            allMergeList.add(null);
            autoMergeSplitterIndicator = autoMergeContactList.size();
        }
        allMergeList.addAll(manualCombineList);
        traceLog("allMergeList size = "+allMergeList.size()
                +"/n manualList size = "+manualCombineList.size()
                +"/n autoMergeContactList size = "+autoMergeContactList.size());
    }

    private void traceLog(String msg) {
        ReaperUtil.traceLog(msg);       
    }

    /**
     * The reload runs in the background, and rows are rebuilt in onPostExecute.
     */
    public void refreshData(){
        (new RefreshTask()).execute();
    }
    
    /**
     * Drops empty groups from allMergeList before counting. The null splitter stays.
     */
    public int getCount() {
            if(allMergeList != null ){
                for (int i = 0; i < allMergeList.size(); i++) {
                    
                    List<ContactSimpleInfo> list = allMergeList.get(i);

                    if(list == null)
                        continue;
                    else if(list.size() == 0)
                        allMergeList.remove(i--);
                }
        }
        return allMergeList.size();
    }
    
    /**
     * This counts groups without the splitter row, and empty groups are included.
     */
    public int getRealCount() {
        return autoMergeContactList.size() + manualCombineList.size();
    }

    public Object getItem(int arg0) {
        return allMergeList.get(arg0);
    }

    public long getItemId(int arg0) {
        return arg0;
    }

    private class RefreshTask extends AsyncTask<Void, Void, Void>{
        private Map<String, List<List<ContactSimpleInfo>>> map;

        @Override
        protected Void doInBackground(Void... arg0) {
            // Only the query runs on a background thread; the lists are replaced on the main
            // thread. A key missing from the map keeps the previous list for that kind.
            map=mergeDao.getAllMergeContactsBySimple();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The DAO result is read under the keys "auto_merge_list" and "manual_merge_list".
            List<List<ContactSimpleInfo>> autoMergeList=map.get("auto_merge_list");
            if(autoMergeList!=null)
            autoMergeContactList=autoMergeList;
            List<List<ContactSimpleInfo>> manualMergeList=map.get("manual_merge_list");
            if(manualMergeList!=null)
            manualCombineList = manualMergeList;
            addAllMergeList();
            if(!autoMergeContactList.isEmpty())
                ((CombineContactMainActivity)mContext).showMergeAllBnt();
            View container = headerView.findViewById(R.id.header_container);
            // The header and its container are shown only when auto groups exist.
            if(autoMergeContactList.size()>0){
                headerView.setVisibility(View.VISIBLE);
                container.setVisibility(View.VISIBLE);
            }else{
                headerView.setVisibility(View.GONE);
                container.setVisibility(View.GONE);
            }
            notifyDataSetChanged();
            
            ((CombineContactMainActivity)mContext).
                dismissProgressBar();
            
            if(autoMergeContactList.size()>0){
                ((CombineContactMainActivity)mContext).
                    visibilityRightButton();                
            }
        }
    
    }
    
    /**
     * The splitter row is disabled, but only while manual groups exist, since only then is it
     * present.
     */
    public boolean isEnabled(int position) {
        return (!manualCombineList.isEmpty() && position == autoMergeSplitterIndicator) ? false : super.isEnabled(position);
    }
    
	@Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A null entry is the splitter row.
        List<ContactSimpleInfo> contacts = (List<ContactSimpleInfo>) allMergeList.get(position);
        View viewReuse = convertView;
        if (contacts == null) {
            viewReuse = inflater.inflate(R.layout.merge_splite_layout, null);
            TextView splite = (TextView)viewReuse.findViewById(R.id.splite_content);
            splite.setText(R.string.manual_merge_tip);
            // An empty cache entry lets getGroups treat the splitter as having no selection.
            allCheckItems.put(position, new ArrayList<CheckItem>());
        }
        else{
            MyCheckGroupLayout myCheckGroupLayout;
            // Only MyCheckGroupLayout views are reused. Splitter rows are inflated anew each time.
            if (viewReuse == null || !(viewReuse instanceof MyCheckGroupLayout)) {
                myCheckGroupLayout = new MyCheckGroupLayout(mContext);
                viewReuse = myCheckGroupLayout;
            }else{
                myCheckGroupLayout = (MyCheckGroupLayout) viewReuse;
                myCheckGroupLayout.clearItem();
            }
            
            View view = (View)(myCheckGroupLayout.findViewById(R.id.combine_item_line));
            // The divider under the last auto group, just above the splitter, is hidden. With the
            // splitter at 0 the target is -1, so no row matches.
            if(position == autoMergeSplitterIndicator - 1){
                view.setVisibility(View.GONE);
            }else{
                view.setVisibility(View.VISIBLE);
            }
            myCheckGroupLayout.showButtons();

            // Items are built on the first draw only. Later draws reuse the cache, so check states
            // and loaded images survive view recycling.
            if(!allCheckItems.containsKey(position)){
                int checkedCursour = 0;
                List<CheckItem> checkItemList = new ArrayList<CheckItem>();                    
                for (ContactSimpleInfo contact : contacts) {
                    if (contact == null){
                        continue;
                    }
                    
                    CheckItem item = new CheckItem();
                    item.setCheckItemId(contact.getRawContactId());
                    item.setUserName(contact.getName());
                    item.setPhoneNumber(contact.getAllPhoneNumber());
                    // Manual groups, which sit after the splitter, start unchecked. Auto groups
                    // start checked.
                    if(!manualCombineList.isEmpty() && position > autoMergeSplitterIndicator)
                        item.setIsCheacked(0);
                    else
                        item.setIsCheacked(1);
                    // A photo id of -1 means there is no photo. Queueing happens before the
                    // 20-item check, so a 21st contact's photo is still queued.
                    if(contact.getPhotoId().intValue() != -1){
                        synchronized (imageLock) {
                            imageLoadQueue.add(new ImageInfo(contact.getPhotoId().intValue(), item));
                        }
                        startLoadImage();
                    }
                    // at most 20 contacts are shown per group
                    if(checkedCursour >= 20){
                        break;
                    }
                    checkedCursour++;
                    myCheckGroupLayout.setItems(item);
                    checkItemList.add(item);
                }
                allCheckItems.put(position, checkItemList);
            }else{
                List<CheckItem> checkItemList = allCheckItems.get(position);
                if(checkItemList != null){
                    for (CheckItem checkItem : checkItemList) {
                        if(checkItem != null){
                            myCheckGroupLayout.setItems(checkItem);
                            // Finished items come from showResult, and their row loses its
                            // buttons.
                            if(checkItem.isFinish())
                                myCheckGroupLayout.hideButtons();
                        }
                    }
                }
            }
            myCheckGroupLayout.hideCheckboxes();
            // The click listener reads the group index back from the clicked view's tag.
            myCheckGroupLayout.setOnButtonClickListener(buttonClickListener,position);
            myCheckGroupLayout.setGroupId(position);
        }
        return viewReuse;
    }
	
	/**
	 * The parameters are a boxed photo id and its CheckItem. The image bytes are data15 of the
	 * field when its mimetype is IMAGE, and null otherwise.
	 */
	private class ImageLoadTask extends AsyncTask<Object, Bitmap, byte[]>{
        CheckItem item;

        @Override
        protected byte[] doInBackground(Object... params) {
            int photoId  = (Integer)params[0];
            item = (CheckItem) params[1];
            byte[] img = null;
            Field photoField=mergeDao.getFieldByFieldId(photoId);
            if(photoField!=null&&photoField.mimetype.equals("IMAGE"))
                img = photoField.toData().data15;
            return img;
        }
        @Override
        protected void onPostExecute(byte[] result) {
            // The item may receive null. Redrawing makes getView show the updated item from the
            // cache.
            item.setImage(result);
            CombineSelectListAdapter.this.notifyDataSetChanged();
            super.onPostExecute(result);
        }
        
}
    
    /**
     * Combine sends every item id of the group, checked or not, together with the group index, and
     * it goes ahead only while OperationEnableTimer is enabled, which it then disables. With fewer
     * than two ids, a toast is shown instead of opening CombineActivity.
     */
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            List<CheckItem> checkItemList;
            int groupId=(int)v.getTag();
            switch (v.getId()) {
            case R.id.combine_button:
                ArrayList<Integer> ids=new ArrayList<Integer>();
                if(groupId<allMergeList.size())
                    checkItemList=allCheckItems.get(groupId);
                else
                    checkItemList=allCheckItems.get(groupId-1);
                
                
                ReaperUtil.trackUserAction("combineContactSelecteCombine", "combineSelect");
                
                if(checkItemList!=null&&OperationEnableTimer.isEnable()){
                    OperationEnableTimer.disableClickBackOperation();
                    Intent intent=new Intent();
                    int groupIdS=(int)v.getTag();
                    ids.clear();
                    intent.setClass(mContext, CombineActivity.class);
                    for (CheckItem checkItem : checkItemList) {
                        ids.add(checkItem.getCheckItemId());
                    }
                    intent.putIntegerArrayListExtra("ids", ids);
                    intent.putExtra("groupId", groupIdS);
                    if(ids.size()>1)
                        ((Activity)mContext).startActivityForResult(intent, MyCheckGroupLayout.combineReturn);
                    else
                        Toast.makeText(mContext, mContext.getString(R.string.at_least_select_two), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.do_not_combine_button:
                // The group index from the button's tag is passed to the hosting activity.
                ReaperUtil.trackUserAction("combineContactSelecteIgnore", "combineSelect");
                ((CombineContactMainActivity)mContext).doNotCombine((int)v.getTag());
                
                break;
            default:
                break;
            }
        }
    };
    
}
