/*
 * Forwards a click on one answer option of a gamelet question to GameletActivity.selectTab. It
 * passes along the option's fixed index, every option view and text, the question and the clicked
 * view, so the activity can judge the choice and update all options.
 */
package llc.chinesepod.android.activities;

import android.view.View;

import llc.chinesepod.android.models.chinesepod.Gamelet;

public final class GameletOptionClickListener implements View.OnClickListener {

    public final GameletActivity activity;
    public final int index;
    public final View[] optionViews;
    public final String[] optionTexts;
    public final Gamelet.Question question;

    public GameletOptionClickListener(
            GameletActivity activity, int index, View[] optionViews,
            String[] optionTexts, Gamelet.Question question) {
        this.activity = activity;
        this.index = index;
        this.optionViews = optionViews;
        this.optionTexts = optionTexts;
        this.question = question;
    }

    @Override
    public final void onClick(View view) {
        activity.selectTab(index, optionViews, optionTexts, question, view);
    }
}
