/*
 * Builds the app's themed dialogs on one shell. LenovoDialog's constructor inflates a root layout
 * with a title and a body container, then calls the subclass hook initBodyView, whose
 * setContentView calls land in that container and set mBody. Only after that is the root handed to
 * Dialog. Buttons are found inside mBody by id; each keeps its DialogInterface listener in its
 * tag, and LenovoDialog.onClick forwards clicks to it. MessageDialog and ConfirmDialog show one
 * text, ListDialog mirrors ListItem check flags into its ListView, and the static factories fill
 * in title, message and buttons on a freshly built ConfirmDialog.
 */
package com.lenovo.leos.cloud.sync.row.common.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Looper;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.app.utils.Networks;
import com.lenovo.leos.cloud.sync.row.app.utils.Toasts;

/**
 * Static factories: each call builds a new dialog and returns it without showing it, so the caller
 * must call show.
 */
public abstract class Dialogs {

    public static Dialog createNetworkTipsDialog(final Context context) {

        ConfirmDialog sNetworkConfirmDialog = new ConfirmDialog(context, R.style.Theme_Sync_Dialog);
        sNetworkConfirmDialog.setTitle(R.string.net_title);
        sNetworkConfirmDialog.setMessage(R.string.net_not_connect);
        sNetworkConfirmDialog.setCancelable(true);
        // One listener serves both buttons. It always dismisses first, and only the positive
        // button goes on to open the network settings, so cancel just closes the dialog.
        DialogInterface.OnClickListener sOnClickListener = (new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    Networks.opentNetworkSettingActivity(context);
                }
            }
        });

        sNetworkConfirmDialog.setPositiveButton(R.string.netsetting,
                sOnClickListener);
        sNetworkConfirmDialog.setNegativeButton(R.string.cancel,
                sOnClickListener);

        return sNetworkConfirmDialog;
    }

    /**
     * Title and message are fixed resources. The caller's listener receives BUTTON_POSITIVE or
     * BUTTON_NEGATIVE through LenovoDialog.onClick and must dismiss the dialog itself, since the
     * buttons here do not dismiss it.
     */
    public static Dialog createDeleteListItemDialog(
            Context context,
            DialogInterface.OnClickListener listener) {
        ConfirmDialog sNetworkConfirmDialog = new ConfirmDialog(context, R.style.Theme_Sync_Dialog);
        sNetworkConfirmDialog.setTitle(R.string.delete_note);

        sNetworkConfirmDialog.setCancelable(true);
        sNetworkConfirmDialog.setMessage(R.string.comfirm_delete_item);
        sNetworkConfirmDialog.setPositiveButton(R.string.exit_dialog_confirm,
                listener);
        sNetworkConfirmDialog.setNegativeButton(R.string.exit_dialog_cancel,
                listener);

        return sNetworkConfirmDialog;
    }

    /**
     * Only one button is set: the positive slot, labeled with the cancel string. The rows come
     * from a fixed string array, and item clicks are wired afterwards with
     * ListItemDialog.setOnItemClickListener.
     */
    public static ListItemDialog createListDialog(
            Context context,
            DialogInterface.OnClickListener listener) {
        ListItemDialog listDialog = new ListItemDialog(context,
                R.style.Theme_Sync_Dialog);
        listDialog.setPositiveButton(R.string.exit_dialog_cancel, listener);
        return listDialog;
    }

    /**
     * Despite the parameter names, all four strings are used as literal text for the title, the
     * message and the two button labels. The int overloads resolve their resources and delegate
     * here.
     */
    public static Dialog createCommonConfirmDialog(
            Context context,
            DialogInterface.OnClickListener onClickListener,
            String titleResourceId,
            String strConfirmStringResourceId,
            String strPosButton,
            String strNegButton) {

        ConfirmDialog sNetworkConfirmDialog = new ConfirmDialog(context, R.style.Theme_Sync_Dialog);
        sNetworkConfirmDialog.setTitle(titleResourceId);
        sNetworkConfirmDialog.setCancelable(true);
        sNetworkConfirmDialog.setMessage(strConfirmStringResourceId);
        sNetworkConfirmDialog.setPositiveButton(strPosButton, onClickListener);
        sNetworkConfirmDialog.setNegativeButton(strNegButton, onClickListener);

        return sNetworkConfirmDialog;
    }

    /**
     * Resolves each of the four ids with context.getString, so an id with no string resource
     * throws Resources.NotFoundException here, before any dialog is built.
     */
    public static Dialog createCommonConfirmDialog(
            Context context,
            DialogInterface.OnClickListener onClickListener,
            int titleResourceId,
            int confirmStringResourceId,
            int posButtonResId,
            int negButtonResId) {
        return createCommonConfirmDialog(context, onClickListener, context.getString(titleResourceId),
                context.getString(confirmStringResourceId), context.getString(posButtonResId), context.getString(negButtonResId));
    }

    /**
     * Builds the same dialog as the int-message variant below but takes styled text, so spans in
     * the message are kept in the message view.
     */
    public static Dialog createPhotoConfirmDialog(Context context, DialogInterface.OnClickListener onClickListener, int titleResourceId,
            Spanned spanned) {
        ConfirmDialog sNetworkConfirmDialog = new ConfirmDialog(context,
                R.style.Theme_Sync_Dialog);
        sNetworkConfirmDialog.setTitle(titleResourceId);
        sNetworkConfirmDialog.setCancelable(true);
        sNetworkConfirmDialog.setMessage(spanned);
        // 0x13 is Gravity.LEFT | Gravity.CENTER_VERTICAL, replacing the centered 0x11 set in
        // MessageDialog.initBodyView. A float passed to setTextSize is read in sp.
        sNetworkConfirmDialog.mText.setGravity(0x13);
        sNetworkConfirmDialog.mText.setTextSize(17f);
        sNetworkConfirmDialog.setPositiveButton(R.string.exit_dialog_confirm,
                onClickListener);
        sNetworkConfirmDialog.setNegativeButton(R.string.exit_dialog_cancel,
                onClickListener);

        return sNetworkConfirmDialog;
    }

    public static Dialog createPhotoConfirmDialog(Context context, DialogInterface.OnClickListener onClickListener, int titleResourceId,
            int confirmStringResourceId) {
        ConfirmDialog sNetworkConfirmDialog = new ConfirmDialog(context,
                R.style.Theme_Sync_Dialog);
        sNetworkConfirmDialog.setTitle(titleResourceId);
        sNetworkConfirmDialog.setCancelable(true);
        sNetworkConfirmDialog.setMessage(confirmStringResourceId);
        // Same left-aligned, 17sp message styling as the Spanned variant.
        sNetworkConfirmDialog.mText.setGravity(0x13);
        sNetworkConfirmDialog.mText.setTextSize(17f);
        sNetworkConfirmDialog.setPositiveButton(R.string.exit_dialog_confirm,
                onClickListener);
        sNetworkConfirmDialog.setNegativeButton(R.string.exit_dialog_cancel,
                onClickListener);

        return sNetworkConfirmDialog;
    }

    /**
     * Built step for step like createPhotoConfirmDialog with an int message: caller's title and
     * message, left-aligned 17sp text, and confirm and cancel labels.
     */
    public static Dialog createDeleteConfirmDialog(Context context, DialogInterface.OnClickListener onClickListener, int titleResourceId,
            int confirmStringResourceId) {
        ConfirmDialog sNetworkConfirmDialog = new ConfirmDialog(context, R.style.Theme_Sync_Dialog);
        sNetworkConfirmDialog.setTitle(titleResourceId);
        sNetworkConfirmDialog.setCancelable(true);
        sNetworkConfirmDialog.setMessage(confirmStringResourceId);
        sNetworkConfirmDialog.mText.setGravity(0x13);
        sNetworkConfirmDialog.mText.setTextSize(17f);
        sNetworkConfirmDialog.setPositiveButton(R.string.exit_dialog_confirm, onClickListener);
        sNetworkConfirmDialog.setNegativeButton(R.string.exit_dialog_cancel, onClickListener);

        return sNetworkConfirmDialog;
    }

    /**
     * Supplies the shared confirm and cancel labels and delegates to the String form through its
     * resolved strings.
     */
    public static Dialog createCommonConfirmDialog(Context context, DialogInterface.OnClickListener onClickListener, int titleResourceId,
            int confirmStringResourceId) {

        return createCommonConfirmDialog(context, onClickListener, context.getString(titleResourceId),
                context.getString(confirmStringResourceId), context.getString(R.string.exit_dialog_confirm),
                context.getString(R.string.exit_dialog_cancel));
    }

    /**
     * Like createDeleteListItemDialog, with the same title and labels, but the message comes from
     * the caller's resource id.
     */
    public static Dialog createDocumentDeleteListItemDialog(Context context, DialogInterface.OnClickListener listener, int resStr) {
        ConfirmDialog sNetworkConfirmDialog = new ConfirmDialog(context, R.style.Theme_Sync_Dialog);
        sNetworkConfirmDialog.setTitle(R.string.delete_note);
        sNetworkConfirmDialog.setCancelable(true);
        sNetworkConfirmDialog.setMessage(resStr);
        sNetworkConfirmDialog.setPositiveButton(R.string.exit_dialog_confirm, listener);
        sNetworkConfirmDialog.setNegativeButton(R.string.exit_dialog_cancel, listener);

        return sNetworkConfirmDialog;
    }

    /**
     * List dialog whose rows are the strings of one fixed array resource. Unlike ListDialog it
     * keeps no check model, so row state is left to the ListView.
     */
    public static class ListItemDialog extends LenovoDialog {

        /**
         * Assigned in initBodyView while the super constructor runs. With no initializer here, it
         * keeps that value after the constructor finishes.
         */
        private android.widget.ListView mList;

        public String[] mListItems;

        public ListItemDialog(Context context, int theme) {
            super(context, theme);
        }

        @Override
        protected void initBodyView(Context context) {

            // This is LenovoDialog's override, which inflates the layout into the body container
            // and stores it as mBody, so the lookup below searches the new body.
            setContentView(R.layout.lenovo_dialog_list);
            mList = (android.widget.ListView) this.mBody
                    .findViewById(R.id.lenovo_dialog_list_id);
            mList.setChoiceMode(android.widget.ListView.CHOICE_MODE_SINGLE);
            mList.setCacheColorHint(Color.TRANSPARENT);
            String[] items = context.getResources().getStringArray(R.array.cloud_photo_operation_items);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
                    R.layout.list_item_text_only, R.id.lenovo_dialog_list_item_text, items);
            mList.setAdapter(adapter);

        }

        /**
         * mList already exists once the constructor returns, so this can be called at any time
         * after construction.
         */
        public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
            this.mList.setOnItemClickListener(listener);
        }

    }

    /**
     * List dialog that neither the back key nor an outside touch can close. Its rows use the multi
     * layout, and item clicks are ignored.
     */
    public static class MultiProgressDialog extends ListDialog {

        public MultiProgressDialog(Context context, int theme) {
            super(context, theme);

            setCancelable(false);
            setCanceledOnTouchOutside(false);
        }

        /**
         * Replaces ListDialog's handler with nothing, so clicks leave ListItem flags and row icons
         * untouched.
         */
        @Override
        public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {

        }

        /**
         * Unlike the base version, this does not store the items in mListItems. While that field
         * is null, getView returns rows without touching their checkbox, and getSelected falls
         * back to the ListView's selection.
         */
        @Override
        protected ListSelectAdapter createListAdapter(Context context) {
            ListItem[] items = this.getListItems();
            return new ListSelectAdapter(context, R.layout.list_item_multi, R.id.lenovo_dialog_list_item_text, items);
        }

    }

    /**
     * Shows ListItem rows whose checked flags act as the model. getView copies each flag into the
     * ListView and its row icon, and onItemClick writes the ListView's new state back into the
     * flag. Subclasses supply rows by overriding getListItems.
     */
    public static class ListDialog extends LenovoDialog
            implements android.widget.AdapterView.OnItemClickListener {

        private android.widget.ListView mList;

        /**
         * Filled by createListAdapter during construction. It stays null when a subclass adapter
         * does not assign it.
         */
        public ListItem[] mListItems;

        public ListDialog(Context context, int theme) {
            super(context, theme);
        }

        public void resetItemData() {

        };

        /**
         * Runs from the LenovoDialog constructor, so the adapter and getListItems are built before
         * any subclass field initializer or constructor body has run.
         */
        @Override
        protected void initBodyView(Context context) {

            setContentView(R.layout.lenovo_dialog_list);
            mList = (android.widget.ListView) this.mBody
                    .findViewById(R.id.lenovo_dialog_list_id);
            mList.setChoiceMode(android.widget.ListView.CHOICE_MODE_SINGLE);
            mList.setCacheColorHint(Color.TRANSPARENT);
            // The dialog itself is the listener, so subclasses change click handling by overriding
            // onItemClick.
            mList.setOnItemClickListener(this);
            loadListData(context, mList);

        }

        /**
         * Calling this again asks createListAdapter, and through it getListItems, for fresh rows
         * and replaces the adapter.
         */
        public void loadListData(Context context, android.widget.ListView list) {

            list.setAdapter(createListAdapter(context));

        }

        public android.widget.ListView getList() {
            return this.mList;
        }

        /**
         * The default has no rows. An override runs inside the super constructor and cannot rely
         * on its own instance fields.
         */
        public ListItem[] getListItems() {
            return new ListItem[]{};
        }

        /**
         * Stores the array before building the adapter, because getView, onItemClick, getSelected
         * and setSelected all index mListItems by row position.
         */
        protected ListSelectAdapter createListAdapter(Context context) {
            mListItems = getListItems();
            return new ListSelectAdapter(context,
                    R.layout.list_item_single, R.id.lenovo_dialog_list_item_text, mListItems);
        }

        /**
         * 获取list中最终被选中的item.
         */
        public ListItem getSelected() {

            // In single-choice mode the first item with its flag set wins: flags {false, true,
            // true} return the second item. With no items, with no checked item, or in another
            // choice mode, the method returns the ListView's selected item, which can be null.
            if (mListItems != null && isSingleMode()) {
                for (ListItem item : this.mListItems) {
                    if (item.isChecked()) {
                        return item;
                    }
                }
            }

            ListItem item = (ListItem) this.mList.getSelectedItem();
            return item;
        }

        /**
         * Requires mListItems to be set. It checks every item whose value equals val
         * (TextUtils.equals, so null matches null) and clears all the others, and the list scrolls
         * to the last match. Only the flags change here; row icons follow when getView next runs.
         */
        public void setSelected(String val) {
            for (int i = 0; i < mListItems.length; i++) {
                if (TextUtils.equals(mListItems[i].getValue(), val)) {
                    mListItems[i].setChecked(true);
                    mList.setSelection(i);
                } else {
                    mListItems[i].setChecked(false);
                }
            }

        }

        /**
         * Rows without the checkbox icon are ignored. Precondition: mListItems has an entry for
         * this position.
         */
        @Override
        public void onItemClick(android.widget.AdapterView<?> adapter,
                View view,
                int position,
                long id) {

            // The ListView has already applied the click to its choice state, so this is the row's
            // new checked value.
            boolean checked = this.mList.isItemChecked(position);

            ImageView state = (ImageView) view
                    .findViewById(R.id.lenovo_dialog_list_item_checkbox);
            if (state != null) {
                ListItem item = this.mListItems[position];

                if (isSingleMode()) {
                    // Clears every item so that only one stays checked. Only the clicked row's
                    // icon is redrawn here; other rows refresh in getView once invalidated.
                    for (ListItem ii : this.mListItems) {
                        ii.setChecked(false);
                    }
                    this.mList.invalidateViews();
                }
                // Set after the clearing loop, so the clicked item keeps its new state.
                item.setChecked(checked);
                updateState(state, checked);
            }

        }

        /**
         * The mode is read from the ListView on every call, so changing it with setChoiceMode also
         * switches the icons and the rules in getSelected.
         */
        private boolean isSingleMode() {
            return this.mList.getChoiceMode() == android.widget.ListView.CHOICE_MODE_SINGLE;
        }

        /**
         * Radio icons in single-choice mode, check icons in any other mode.
         */
        private void updateState(ImageView state, Boolean checked) {
            if (isSingleMode()) {
                state.setImageResource(checked ? R.drawable.btn_radio_on
                        : R.drawable.btn_radio_off);

            } else {
                state.setImageResource(checked ? R.drawable.btn_check_on
                        : R.drawable.btn_check_off);
            }
        }

        /**
         * Row model. name is the displayed text through toString, value identifies the row for
         * setSelected and the view tag, and mChecked is the selection flag that the adapter
         * mirrors.
         */
        public static class ListItem implements Checkable {
            private String name;
            private String value;
            private boolean mChecked = false;

            public ListItem(String name, String value, boolean mChecked) {
                super();
                this.name = name;
                this.value = value;
                this.mChecked = mChecked;
            }

            public String getName() {
                return name;
            }

            public void setName(String name) {
                this.name = name;
            }

            public String getValue() {
                return value;
            }

            public void setValue(String value) {
                this.value = value;
            }

            @Override
            public void setChecked(boolean checked) {
                this.mChecked = checked;

            }

            @Override
            public boolean isChecked() {
                return this.mChecked;
            }

            @Override
            public void toggle() {
                setChecked(!isChecked());
            }

            /**
             * ArrayAdapter puts toString into the row's text view, so this value becomes the row
             * label.
             */
            @Override
            public String toString() {
                return this.name;
            }
        }

        /**
         * An inner class, so getView reads the dialog's mListItems and calls its updateState
         * rather than keeping its own copy of the rows.
         */
        class ListSelectAdapter extends ArrayAdapter<ListItem> {

            public ListSelectAdapter(Context context, int resource,
                    int textViewResourceId, ListItem[] objects) {
                super(context, resource, textViewResourceId, objects);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                // The row view's id becomes its position and its tag the item value, so click
                // handlers can read either from the view.
                view.setId(position);
                ListItem item = getItem(position);
                if (item != null) {
                    view.setTag(item.getValue());
                }

                // A row with no matching mListItems entry is shown as plain text only.
                if (mListItems == null
                        || mListItems.length <= position) {
                    return view;
                }
                ListItem listItem = mListItems[position];
                ImageView state = (ImageView) view
                        .findViewById(R.id.lenovo_dialog_list_item_checkbox);
                if (state != null) {
                    ListView list = (ListView) parent;
                    // Pushes the model flag into the ListView on every bind, so recycled rows and
                    // the list's choice state follow mListItems.
                    list.setItemChecked(position, listItem.isChecked());
                    updateState(state, listItem.isChecked());
                }

                return view;
            }
        }

    }

    /**
     * A dialog that cannot be cancelled, whose body is the update-info layout inflated without a
     * parent.
     */
    public static class UpdateDialog extends LenovoDialog {

        public UpdateDialog(Context context, int theme) {
            super(context, theme);
            setCancelable(false);
            setCanceledOnTouchOutside(false);
        }

        @Override
        protected void initBodyView(Context context) {

            View view = getInflater().inflate(R.layout.updateinfo_dialog, null);
            setContentView(view);

        }

    }

    /**
     * The same non-cancelable shell with the single-progress layout as its body.
     */
    public static class SingleProgressDialog extends LenovoDialog {

        public SingleProgressDialog(Context context, int theme) {
            super(context, theme);
            setCancelable(false);
            setCanceledOnTouchOutside(false);
        }

        @Override
        protected void initBodyView(Context context) {

            View view = getInflater().inflate(
                    R.layout.lenovo_dialog_single_progress, null);
            setContentView(view);

        }

    }

    /**
     * A message dialog that only swaps the body layout. initBodyView reads that layout through
     * getLayoutId during construction.
     */
    public static class ConfirmDialog extends MessageDialog {

        public ConfirmDialog(Context context, int theme) {
            super(context, theme);
        }

        @Override
        protected int getLayoutId() {
            return R.layout.lenovo_dialog_confirm;
        }

    }

    public static class MessageDialog extends LenovoDialog {

        /**
         * Package-private so the factories in Dialogs can restyle the message view. Assigned in
         * initBodyView.
         */
        TextView mText;

        public MessageDialog(Context context, int theme) {
            super(context, theme);
        }

        @Override
        protected void initBodyView(Context context) {

            setTitleMargin(-1, 0);

            // Calls the overridable getLayoutId, so a subclass picks the body while reusing the
            // rest of this setup.
            setContentView(getLayoutId());

            mText = (TextView) mBody
                    .findViewById(R.id.lenovo_dialog_message_id);

            // 0x11 is Gravity.CENTER.
            mText.setGravity(0x11);
            // A default label that the factories' setPositiveButton calls replace. The null check
            // covers body layouts that have no button1.
            Button positiveButton = getButtonById(BUTTON_POSITIVE);
            if (positiveButton != null) {
                positiveButton.setText(R.string.dialog_confirm);
            }
        }

        protected int getLayoutId() {
            return R.layout.lenovo_dialog_message;
        }

        /**
         * Uses getText rather than getString, so styling in the string resource is kept.
         */
        public MessageDialog setMessage(int resId) {
            return setMessage(mResources.getText(resId));
        }

        public MessageDialog setMessage(CharSequence charSequence) {
            this.mText.setText(charSequence);
            return this;
        }

        @Override
        public void show() {

            // Compares thread ids to tell whether the caller is on the main thread.
            long currentId = Thread.currentThread().getId();
            long uiThreadId = Looper.getMainLooper().getThread().getId();
            if (uiThreadId != currentId) {
                // Not on the UI thread: toast the message and act as if confirmed.
                String className = this.getClass().getName();
                Log.e("Dialogs", String.format(
                        "You must check dialog[%s] is not in UI thread showing.", className));
                // Only a plain String message is toasted. Styled text, such as a Spanned message,
                // is toasted as "NULL" instead.
                CharSequence test = this.mText.getText();
                if (test instanceof String) {
                    test = (String) test;
                } else {
                    test = "NULL";
                }
                Toasts.toast(getContext(), (String) test, Toast.LENGTH_LONG);
                // performClick runs LenovoDialog.onClick, which hands BUTTON_POSITIVE to the
                // stored listener without the dialog ever being shown.
                Button button = getButtonById(BUTTON_POSITIVE);
                button.performClick();

            } else {
                super.show();
            }

        }
    }

    /**
     * Subclasses fill the body in initBodyView. Callers set the title, message and buttons only
     * after the constructor returns.
     */
    public static abstract class LenovoDialog extends Dialog implements
            android.view.View.OnClickListener {

        private TextView mTitle;
        /**
         * The view most recently passed through setContentView. Button and message lookups search
         * only inside this view.
         */
        protected View mBody;
        private LayoutInflater mInflater;
        private LinearLayout mRootView;
        private LinearLayout mBodyDiv;
        /**
         * Used by the resource-id overloads of setMessage and the button setters.
         */
        Resources mResources;

        public LenovoDialog(Context context, int theme) {
            // A theme of 0 selects the default dialog style.
            super(context, theme == 0 ? R.style.v4_Dialog
                    : theme);
            setWindowLayout(context, R.dimen.lenovo_dialog_window_width, ViewGroup.LayoutParams.WRAP_CONTENT);
            mResources = context.getResources();
            mInflater = LayoutInflater.from(context);
            // Inflated without a parent; its size comes from the LayoutParams given to
            // super.setContentView below.
            mRootView = (LinearLayout) mInflater.inflate(R.layout.lenovo_dialog, null);
            mBodyDiv = (LinearLayout) this.mRootView
                    .findViewById(R.id.lenovo_dialog_body_layout);
            mTitle = (TextView) mRootView
                    .findViewById(R.id.lenovo_dialog_title);
            // Must follow the body-container and title lookups, because the subclass adds its body
            // to mBodyDiv and may write mTitle.
            initBodyView(context);

            LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // super reaches Dialog's own setContentView. The overrides below only add views to the
            // body container.
            super.setContentView(mRootView, mLayoutParams);
        }

        private void setWindowLayout(Context context, int widthResId, int hieghtResId) {
            // Makes the window wrap its content in both directions.
            getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        // Falls back to the given id when the dimension cannot be read.
        protected int getDimen(Context context, int resId) throws Resources.NotFoundException {
            Resources res = context.getResources();
            int size = resId;
            try {
                // The int cast truncates, so a dimension of 12.7px returns 12.
                size = (int) res.getDimension(resId);
            } catch (Exception e) {

            }
            return size;
        }

        /**
         * Called once from the constructor, before subclass fields are initialized. An
         * implementation adds its body with setContentView.
         */
        protected abstract void initBodyView(Context context);

        /**
         * Any value other than BUTTON_POSITIVE maps to button2. The result is null when mBody
         * holds no such button.
         */
        public Button getButtonById(int which) {
            return which == BUTTON_POSITIVE ? (Button) mBody.findViewById(R.id.button1)
                    : (Button) mBody.findViewById(R.id.button2);
        }

        @Override
        public void onClick(View v) {
            // The listener travels in the button's tag, placed there by setButtonListener. With a
            // null tag the click does nothing, and this method never dismisses the dialog.
            DialogInterface.OnClickListener click = (DialogInterface.OnClickListener) v.getTag();
            if (click != null) {
                if (R.id.button1 == v.getId()) {
                    click.onClick(this, BUTTON_POSITIVE);
                } else {
                    click.onClick(this, BUTTON_NEGATIVE);
                }
            }
        }

        /**
         * Does nothing when the body has no such button. Otherwise it routes the button's clicks
         * through onClick, and calling it again replaces both the label and the listener.
         */
        protected LenovoDialog setButtonListener(int which,
                CharSequence text,
                DialogInterface.OnClickListener listener) {

            Button button = getButtonById(which);
            if (button != null) {
                button.setText(text);
                button.setOnClickListener(this);
                button.setTag(listener);
            }

            return this;
        }

        public LenovoDialog setPositiveButton(int resId,
                DialogInterface.OnClickListener listener) {
            setButtonListener(BUTTON_POSITIVE,
                    mResources.getString(resId), listener);
            return this;
        }

        public LenovoDialog setPositiveButton(CharSequence text,
                DialogInterface.OnClickListener listener) {
            setButtonListener(BUTTON_POSITIVE, text, listener);
            return this;
        }

        public LenovoDialog setNegativeButton(int resId,
                DialogInterface.OnClickListener listener) {
            setButtonListener(BUTTON_NEGATIVE,
                    mResources.getString(resId), listener);
            return this;
        }

        public LenovoDialog setNegativeButton(CharSequence text,
                DialogInterface.OnClickListener listener) {
            setButtonListener(BUTTON_NEGATIVE, text, listener);
            return this;
        }

        public LayoutInflater getInflater() {
            return mInflater;
        }

        // 重写setTitle方法.
        @Override
        public void setTitle(CharSequence title) {
            this.mTitle.setText(title);
        }

        @Override
        public void setTitle(int titleId) {
            this.mTitle.setText(titleId);
        }

        // 重写setContentView方法
        @Override
        public void setContentView(int layoutResID) {
            // Inflating with no parent drops the resource's root layout_ attributes. Each call
            // adds another view rather than replacing one, and mBody points to the latest.
            View view = mInflater.inflate(layoutResID, null);
            this.mBodyDiv.addView(view);
            this.mBody = view;
        }

        @Override
        public void setContentView(View view, ViewGroup.LayoutParams params) {
            this.mBodyDiv.addView(view, params);
            this.mBody = view;
        }

        @Override
        public void setContentView(View view) {
            this.mBodyDiv.addView(view);
            this.mBody = view;
        }

        protected void setTitleMargin(int top, int bottom) {
        }
    }
}
