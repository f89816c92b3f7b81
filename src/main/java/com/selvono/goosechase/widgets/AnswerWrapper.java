/*
 * Compound view that inflates its own layout and shows either an answer text or, when the answer
 * is to be hidden, a placeholder string in grey. All three constructors funnel into the
 * three-argument one, which inflates the layout before setAnswer can be used.
 */
package com.selvono.goosechase.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvono.goosechase.R;

public class AnswerWrapper extends RelativeLayout {

    private TextView answerString;

    public AnswerWrapper(Context context) {
        this(context, null);
    }

    public AnswerWrapper(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AnswerWrapper(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void init() {
        inflate(getContext(), R.layout.wrapper_answer, this);

        // Must run after inflate; before it the child view is not in this hierarchy and the lookup
        // would give null.
        answerString = findViewById(R.id.answerString);
    }

    public void setAnswer(String answer, boolean show) {
        if (show) {
            answerString.setText(answer);
        } else {
            answerString.setText(getResources().getString(R.string.answer_hidden));
            answerString.setTextColor(getResources().getColor(R.color.grey_500));
        }
    }
}
