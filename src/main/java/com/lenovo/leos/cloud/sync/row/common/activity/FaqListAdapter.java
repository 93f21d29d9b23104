package com.lenovo.leos.cloud.sync.row.common.activity;

import android.content.Context;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.row.R;
import com.lenovo.leos.cloud.sync.row.common.view.LenovoExpandableListAdapter;

/**
 * The FAQ of CommonProblemActivity: each question is a group whose one child is its answer.
 */
public class FaqListAdapter extends LenovoExpandableListAdapter {
    private final String[] questions;
    private final String[] answers;

    public FaqListAdapter(Context context, ExpandableListView parent) {
        super(context);
        mParent = parent;
        questions = context.getResources().getStringArray(R.array.frequency_question);
        answers = context.getResources().getStringArray(R.array.frequency_answer);
    }

    @Override
    public int getGroupCount() {
        return questions.length;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return questions[groupPosition];
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return answers[groupPosition];
    }

    @Override
    protected View getGroupView(int groupPosition, boolean isExpanded, View convertView) {
        return bind(convertView, R.layout.setting_common_problem_item, R.id.tv_problem, questions[groupPosition]);
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
            android.view.ViewGroup parent) {
        return bind(convertView, R.layout.setting_common_problem_item_child, R.id.tv_answer, answers[groupPosition]);
    }

    private View bind(View convertView, int layout, int textId, String text) {
        View view = convertView != null ? convertView : mInflater.inflate(layout, null);
        ((TextView) view.findViewById(textId)).setText(text);
        return view;
    }
}
