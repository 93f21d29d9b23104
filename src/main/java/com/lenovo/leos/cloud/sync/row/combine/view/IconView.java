/*
 * A framed icon with an image and a selection marker that keeps its own bitmap, selected flag and
 * newly-added flag separately from what the views display. The inner views exist only after the
 * two-argument constructor.
 */
package com.lenovo.leos.cloud.sync.row.combine.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.lenovo.leos.cloud.sync.row.R;

public class IconView extends FrameLayout {

    private boolean isSelected = false;
    private boolean isNewAdd = false;
    private ImageView ivIcon;
    private ImageView ivSelected;
    private Bitmap icon;
    private int tag;
    
    public IconView(Context context) {
        super(context);
    }

    public IconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.combine_icon_view, this);
        ivIcon = (ImageView) this.findViewById(R.id.iv_combine_icon);
        ivSelected = (ImageView) this.findViewById(R.id.iv_combine_select);
    }
    public void setIconTag(int tag) {
        ivIcon.setTag(tag);
    }
    /**
     * setIconTag must run first, because unboxing a missing tag throws.
     */
    public int getIconTag() {
        return (Integer) ivIcon.getTag();
    }
    public boolean isNewAdd() {
    	return isNewAdd;
    }
    public void setNewAdd(boolean isNewAdd) {
    	this.isNewAdd = isNewAdd;
    }
    /**
     * The bitmap is both stored and displayed, while setIconBitmap only stores it.
     */
    public void setImageBitmap(Bitmap resource){
        icon=resource;
        ivIcon.setImageBitmap(resource);
    }
    public void setIconBitmap(Bitmap icon){
      this.icon=icon;
    }
    
    public Bitmap getIconBitmap(){
        return icon;
    }
 
    
    /**
     * This returns the flag set by setIconSelected instead of the view's own selected state.
     */
    public boolean isSelected() {
        return isSelected;
    }
    
    public void setIconSelected(boolean flag) {
        this.isSelected = flag;
    }
    public void setSelectedViewVisibility(boolean visi){
        if(visi)
            ivSelected.setVisibility(View.VISIBLE);
        else
            ivSelected.setVisibility(View.GONE);
    }

}
