package com.selvono.goosechase.model;

/**
 * One row of a list dialog: its text and the drawable resource id of its icon.
 */
public class AlertItem {

    private final String text;
    private final int icon;

    public AlertItem(String text, int icon) {
        this.text = text;
        this.icon = icon;
    }

    public String getText() {
        return text;
    }

    public int getIcon() {
        return icon;
    }
}
