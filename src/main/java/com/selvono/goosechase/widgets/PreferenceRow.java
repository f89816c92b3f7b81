/*
 * A settings row that inflates a title, a description and a switch. When built from XML, it fills
 * the two texts from the android:title and android:description attributes.
 */
package com.selvono.goosechase.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.selvono.goosechase.R;

public class PreferenceRow extends RelativeLayout {

    private TextView title;
    private TextView description;
    /**
     * Public so that screens can read and set the toggle state directly.
     */
    public SwitchCompat switcher;

    public PreferenceRow(Context context) {
        super(context);
        init();
    }

    public PreferenceRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
        // init must run first, because parseCustomAttrs writes into the views that init looks up.
        // The one-argument constructor leaves both texts empty.
        parseCustomAttrs(context, attrs);
    }

    public PreferenceRow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
        parseCustomAttrs(context, attrs);
    }

    private void init() {
        inflate(getContext(), R.layout.row_preference, this);
        title = findViewById(R.id.cardTitle);
        description = findViewById(R.id.cardDescription);
        switcher = findViewById(R.id.cardSwitch);
    }

    /**
     * Both texts are read from the row's PreferenceRow styleable. An attribute that is missing
     * gives null, and the view then shows no text.
     */
    private void parseCustomAttrs(Context context, AttributeSet attrs) {
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.PreferenceRow, 0, 0);

        try {
            String strTitle = a.getString(R.styleable.PreferenceRow_android_title);
            String strDescription = a.getString(R.styleable.PreferenceRow_android_description);

            title.setText(strTitle);
            description.setText(strDescription);

        } finally {
            // The recycle call sits in finally so the TypedArray is released even if setting the
            // text throws.
            a.recycle();
        }
    }

}
