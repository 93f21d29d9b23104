/*
 * Turns the preview map into a flat list for the ListView, where each non-empty change group
 * becomes a header row followed by one row per contact. Headers are the group's key string and
 * contacts are PrepareOperationContact objects, so each element's class decides its row type.
 * Header rows show a localized label with the group's size, counted once in the constructor.
 * getView loads the shared holder fields and bindData reads them right after, so those two steps
 * must stay in that order.
 */
package com.lenovo.leos.cloud.sync.row.contact.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.contact.manager.vo.PrepareOperationContact;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class ContactPreviewAdapter extends BaseAdapter {
    
    /**
     * Row types: contact rows and group header rows. ListView also uses these values as recycling
     * indices, so they must stay within 0 to getViewTypeCount() - 1.
     */
    private static final int VIEW_TYPE_NORMAL = 0;
    private static final int VIEW_TYPE_PREVIEW = 1;
    
    private Context mContext;
    /**
     * Holders of the row currently being bound. Every getView call overwrites them, so they are
     * valid only between the holder lookup and bindData.
     */
    private ViewHolderNormal holderNormal;
    private ViewHolderPreview holderPreview;
    /**
     * The same group keys the preview activity counts with.
     */
    private static final String TYPE_DEL = "ptdelete";
    private static final String TYPE_ADD = "ptadd";
    private static final String TYPE_MODIF = "ptmodif";
    /**
     * Group sizes shown in the header rows, taken from the map rather than from listDataSource.
     */
    private int delCount;
    private int addCount;
    private int modifCount;
    
    /**
     * A mixed list of String header keys and PrepareOperationContact rows, in display order.
     */
    private List<Object> listDataSource;
    
    /**
     * The map must be non-null because both setup calls read it directly.
     */
    public ContactPreviewAdapter(Context context, Map<String, List<PrepareOperationContact>> previewDataSource) {
        this.mContext = context;
        buildListDataSource(previewDataSource);
        getTypeGroupCount(previewDataSource);
    }

    @Override
    public int getCount() {
        return listDataSource.size();
    }

    @Override
    public int getItemViewType(int position) {
        Object itemData = listDataSource.get(position);
        return itemData instanceof PrepareOperationContact ? VIEW_TYPE_NORMAL : VIEW_TYPE_PREVIEW;
    }
    @Override
    public int getViewTypeCount() {
        // With two layouts declared, the ListView only passes getView a convertView inflated for
        // the same type, so the tag cast in getHoderFromViewCache matches.
        return 2;
    }

    @Override
    public Object getItem(int position) {
        return listDataSource.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position) ;
        // A new view gets a fresh holder stored as its tag; a recycled view already carries the
        // holder for its type.
        if (convertView == null) {
            convertView = getViewFromXml(type);
        } else {
            getHoderFromViewCache(convertView, type);
        }
        
        bindData(type, position);
        return convertView ;
    }

    private View getViewFromXml(int type) {
        View convertView = null ;
        switch (type) {
        case VIEW_TYPE_NORMAL:
            convertView = LayoutInflater.from(mContext).inflate(R.layout.contact_preview_list_item_normal, null);
            holderNormal = new ViewHolderNormal();
            holderNormal.name = (TextView) convertView.findViewById(R.id.contactName);
            holderNormal.phoneNum = (TextView) convertView.findViewById(R.id.contactPhone);
            convertView.setTag(holderNormal);
            break;
        case VIEW_TYPE_PREVIEW:
            convertView = LayoutInflater.from(mContext).inflate(R.layout.contact_preview_list_item_type, null);
            holderPreview = new ViewHolderPreview();
            holderPreview.flag = (TextView) convertView.findViewById(R.id.prewviewType);
            convertView.setTag(holderPreview);
            break;
        default:
            break;
        }
        return convertView ;
    }
    
    private void getHoderFromViewCache(View convertView, int type) {
        switch (type) {
        case VIEW_TYPE_NORMAL:
            holderNormal = (ViewHolderNormal) convertView.getTag() ;
            break;
        case VIEW_TYPE_PREVIEW:
            holderPreview = (ViewHolderPreview) convertView.getTag();
            break;
        default:
            break;
        }
    }
    private void bindData(int type, int position) {
        switch (type) {
        case VIEW_TYPE_NORMAL:
            PrepareOperationContact itemData = (PrepareOperationContact) listDataSource.get(position) ;
            holderNormal.name.setText(itemData.getDisplay_name());
            holderNormal.phoneNum.setText(itemData.getPhoneNum());
            break;
        case VIEW_TYPE_PREVIEW:
            StringBuilder sb = new StringBuilder();
            // For a header row the element is the group key. For example, "ptadd" with 2 contacts
            // renders the add label followed by " (2)".
            String flag = (String) listDataSource.get(position) ;
            if(TYPE_ADD.equals(flag)) {
                holderPreview.flag.setText(sb.append(mContext.getString(R.string.contact_flag_add)).append(" (").append(addCount).append(")").toString());
            } else if(TYPE_DEL.equals(flag)) {
                holderPreview.flag.setText(sb.append(mContext.getString(R.string.contact_flag_del)).append(" (").append(delCount).append(")").toString());
            } else if(TYPE_MODIF.equals(flag)) {
                holderPreview.flag.setText(sb.append(mContext.getString(R.string.contact_flag_modif)).append(" (").append(modifCount).append(")").toString());
            }
            break;
        default:
            break;
        }
        
    }
    
    /**
     * @param dataSource key: type   value：type所对应的各个联系人
     */
    private void buildListDataSource(Map<String, List<PrepareOperationContact>> dataSource) {
        // Group order on screen follows the map's own iteration order, and a null or empty group
        // gets neither a header nor rows. For example, {ptadd:[a,b], ptdelete:[]} yields ["ptadd",
        // a, b].
        listDataSource = new ArrayList<Object>();
        Set<Entry<String, List<PrepareOperationContact>>> dataEntries = dataSource.entrySet() ;
        for (Entry<String, List<PrepareOperationContact>> entry : dataEntries) {
            String key = entry.getKey() ;
            List<PrepareOperationContact> value = entry.getValue() ;
            if( value != null && value.size() > 0) {
                listDataSource.add(key);
                listDataSource.addAll(value);
            }
        }
    }
    
    private void getTypeGroupCount(Map<String, List<PrepareOperationContact>> dataSource) {
        // A missing key counts as zero.
        delCount = dataSource.get(TYPE_DEL) == null? 0 : dataSource.get(TYPE_DEL).size();
        addCount = dataSource.get(TYPE_ADD) == null? 0 : dataSource.get(TYPE_ADD).size();
        modifCount = dataSource.get(TYPE_MODIF)==null?0:dataSource.get(TYPE_MODIF).size();
    }
    
    /**
     * View references cached on each row through setTag, so recycled rows skip repeated
     * findViewById lookups.
     */
    class ViewHolderNormal {
        TextView name;
        TextView phoneNum;
    }
    
    class ViewHolderPreview {
        TextView flag;
    }
    
}
