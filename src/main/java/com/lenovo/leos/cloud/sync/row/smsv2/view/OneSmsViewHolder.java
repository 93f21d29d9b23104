/*
 * Wraps one inflated SMS row and looks up its name, content, time, month, checkbox and favorite
 * views once, so callers can fill them through the getters without repeating findViewById.
 * getEmptyView puts those same views into a loading state and hands back the row.
 */
package com.lenovo.leos.cloud.sync.row.smsv2.view;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.row.R;

public class OneSmsViewHolder {
    private View rootView;
    private TextView nameText;
    private TextView contentText;
    private TextView timeText;
    private TextView monthText;
    private CheckBox checkBox;
    private ImageView imageFavorite;

    /**
     * The layout must contain all six ids; findViewById returns null for a missing one, and the
     * matching getter then returns null.
     */
    public OneSmsViewHolder(View rootView) {
        this.rootView = rootView;
        nameText = (TextView)rootView.findViewById(R.id.nameText);
        contentText = (TextView) rootView.findViewById(R.id.contentText);
        timeText = (TextView) rootView.findViewById(R.id.date_time_text);
        monthText = (TextView) rootView.findViewById(R.id.sms_month_text);
        checkBox = (CheckBox) rootView.findViewById(R.id.smsCheckBox);
        imageFavorite = (ImageView) rootView.findViewById(R.id.sms_favorite_label);
    }

    public TextView getNameText() {
        return nameText;
    }

    public TextView getContentText() {
        return contentText;
    }

    public TextView getTimeText() {
        return timeText;
    }

    public TextView getMonthText() {
        return monthText;
    }

    public CheckBox getCheckBox() {
        return checkBox;
    }

    public ImageView getImageFavorite() {
        return imageFavorite;
    }

    /**
     * Hides the favorite mark and the month header and unchecks the box, so nothing left from an
     * earlier message shows while the row waits for data. Returns the same root view the holder
     * was built from.
     */
    public View getEmptyView () {
        imageFavorite.setVisibility(View.GONE);
        checkBox.setChecked(false);
        nameText.setText("Loading");
        contentText.setText("Loading");
        timeText.setText("");

        monthText.setVisibility(View.GONE);
        return rootView;
    }
}
