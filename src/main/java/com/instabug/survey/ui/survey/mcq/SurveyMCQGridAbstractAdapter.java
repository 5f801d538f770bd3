package com.instabug.survey.ui.survey.mcq;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import com.instabug.library.InstabugColorTheme;
import com.instabug.library.core.InstabugCore;
import com.instabug.library.util.AccessibilityUtils;
import com.instabug.library.util.AttrResolver;
import com.instabug.library.util.DrawableUtils;
import com.instabug.library.util.ResourcesUtils;
import com.instabug.survey.R;
import com.instabug.survey.models.Question;

/**
 * this abstract adapter is used to bind data with the MCQ view in survey dialog
 */
public abstract class SurveyMCQGridAbstractAdapter extends BaseAdapter {
    /**
     * this interface is used in broadcasting the clicked item
     */
    public interface AnswerOnClickListener {
        void onAnswerClicked(View view, String selectedAnswer);
    }

    protected static class MCQViewHolder {
        LinearLayout item;
        TextView optionalAnswer;
        ImageView mcqSelectorIcon;
    }

    private final LayoutInflater inflater;
    protected Context context;
    private Question question;
    // this selectedPos to save the selected position
    private int selectedPos = -1;
    private AnswerOnClickListener onClickListener;

    public SurveyMCQGridAbstractAdapter(Activity context, Question question, AnswerOnClickListener onClickListener) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.question = question;
        setDefaultSelected(this.question);
        this.onClickListener = onClickListener;
    }

    @Override
    public int getCount() {
        if (question != null && question.getOptionalAnswers() != null) {
            return question.getOptionalAnswers().size();
        } else
            // no question or no optional answers
            return 0;
    }

    @Override
    public String getItem(int position) {
        // return the text "null" when there are no optional answers
        if(question.getOptionalAnswers()==null)
            return "null";
        return question.getOptionalAnswers().get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * this method returns the currently selected answer
     *
     * @return the selected answer, or null if nothing is selected
     */
    public String getCurrentAnswer() {
        if (selectedPos == -1)
            return null;
        else
            return getItem(selectedPos);
    }

    /**
     * this method to handle the viewHolder of selected grid item
     */
    private void handleSelectedHolderColors(MCQViewHolder holder) {
        if (InstabugCore.getTheme() == InstabugColorTheme.InstabugColorThemeLight) {
            if (holder.item != null)
                DrawableUtils.setColor(holder.item, ColorUtils.setAlphaComponent(getSelectedItemBgColor(holder), 25));
        } else {

            if (holder.item != null)
                DrawableUtils.setColor(holder.item, ColorUtils.setAlphaComponent(getSelectedItemBgColor(holder), 50));

        }

        if (holder.optionalAnswer != null)
            holder.optionalAnswer.setTextColor(getSelectedTextColor(holder));

        handleSelectedIconImage(holder);

    }

    /**
     * this method to handle the viewHolder of unselected grid item
     */
    private void handleUnselectedHolderColors(MCQViewHolder holder) {
        if (holder.item != null)
            DrawableUtils.setColor(holder.item, getUnselectedItemBgColor(holder));

        if (context != null) {
            if (holder.optionalAnswer != null)
                holder.optionalAnswer.setTextColor(AttrResolver.resolveAttributeColor(context, R.attr.instabug_survey_mcq_text_color));
        }

        handleUnselectedIconImage(holder);

    }

    protected abstract void handleSelectedIconImage(MCQViewHolder holder);

    protected abstract void handleUnselectedIconImage(MCQViewHolder holder);

    protected abstract int getUnselectedItemBgColor(MCQViewHolder holder);

    protected abstract int getSelectedItemBgColor(MCQViewHolder holder);

    protected abstract int getSelectedTextColor(MCQViewHolder holder);

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        MCQViewHolder holder = null;

        if (convertView == null) {
            holder = new MCQViewHolder();
            convertView = inflater.inflate(R.layout.instabug_survey_mcq_item, null);
            holder.item = convertView.findViewById(R.id.mcq_item);
            holder.optionalAnswer = convertView.findViewById(R.id.survey_optional_answer_textview);
            holder.mcqSelectorIcon = convertView.findViewById(R.id.selector_img);

            convertView.setTag(holder);
        } else
            holder = (MCQViewHolder) convertView.getTag();

        if (question.getOptionalAnswers() != null && holder.optionalAnswer != null)
            holder.optionalAnswer.setText(question.getOptionalAnswers().get(position));

        boolean isSelected = position == selectedPos;

        if (isSelected) {
            handleSelectedHolderColors(holder);
        } else {
            handleUnselectedHolderColors(holder);
        }

        if (onClickListener != null && question.getOptionalAnswers() != null) {
            if (holder.item != null) {
                holder.item.setOnClickListener(registerOnClickListener(question.getOptionalAnswers().get(position), position));
                setAccessibilityDelegate(position, holder.item, isSelected);
            }

            if (holder.optionalAnswer != null) {
                holder.optionalAnswer.setOnClickListener(registerOnClickListener(question.getOptionalAnswers().get(position), position));
                ViewCompat.setImportantForAccessibility(holder.optionalAnswer, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO);
            }
            if (holder.mcqSelectorIcon != null) {
                holder.mcqSelectorIcon.setOnClickListener(registerOnClickListener(question.getOptionalAnswers().get(position), position));
                ViewCompat.setImportantForAccessibility(holder.mcqSelectorIcon, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO);
            }
        }

        return convertView;
    }

    private View.OnClickListener registerOnClickListener(String itemTitle, int position) {
        return view -> {
            setSelected(position);
            AccessibilityUtils.sendTextEvent(itemTitle + " " + view.getResources().getString(R.string.ib_selected));
            onClickListener.onAnswerClicked(view, itemTitle);
        };
    }

    /**
     * this method used in determine the selected item in the grid view
     * so That we can fill it
     *
     * @param position position of the selected item
     */
    private void setSelected(int position) {
        selectedPos = position;
        notifyDataSetChanged();
    }

    /**
     * this method is used as a default
     * in case that a answer is already included with the question
     *
     * @param question question whose answer is preselected
     */
    private void setDefaultSelected(Question question) {
        // this for loop in responsible for checking if the survey has a default answer
        if (question.getOptionalAnswers() == null) {
            return;
        }
        for (int i = 0; i < question.getOptionalAnswers().size(); i++) {
            if (question.getAnswer() != null) {
                if (question.getAnswer().equals(question.getOptionalAnswers().get(i))) {
                    selectedPos = i;
                    break;
                }
            }
        }
    }

    /**
     * it will help provide an accessibility services with a good information about this item
     *
     * @param position   answer position in the list
     * @param item       current item
     * @param isSelected is item selected
     */
    private void setAccessibilityDelegate(final int position, LinearLayout item, final boolean isSelected) {
        ViewCompat.setAccessibilityDelegate(item, new AccessibilityDelegateCompat() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                super.onInitializeAccessibilityNodeInfo(host, info);

                Resources resources = host.getResources();
                int actualPosition = position + 1;
                String selectedText = ResourcesUtils.getSelectedText(resources, isSelected);
                String itemDescription = getItemDescription(resources, actualPosition, selectedText, position);

                info.setImportantForAccessibility(true);
                info.setText(itemDescription);
                info.addAction(new AccessibilityNodeInfoCompat.AccessibilityActionCompat(AccessibilityNodeInfo.ACTION_CLICK, resources.getString(R.string.ib_action_select)));
            }
        });
    }

    /**
     * it is used to prepare the correct item description that will be displayed to the user
     *
     * @param resources    to get string
     * @param position     current position of the item
     * @param selectedText if we want to say that the item is selected (if selected)
     * @param itemPosition item value position
     * @return correct description
     */
    private String getItemDescription(Resources resources, int position, String selectedText, int itemPosition) {
        return resources.getString(
                R.string.ib_msq_item_description, position, getCount(), getItem(itemPosition), selectedText);
    }

    public void setAnswer(String answer) {
        if (answer == null || answer.isEmpty())
            return;


        for (int i = 0; i < getCount(); i++) {

            if (answer.equalsIgnoreCase(getItem(i))) {

                selectedPos = i;
                break;
            }
        }
    }
}
