// Stand-in for the actionsheets library's ActionSheet: a list dialog of items with a cancel button,
// reporting the chosen item and its 0-based index.
package com.khoiron.actionsheets;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.khoiron.actionsheets.callback.ActionSheetCallBack;

import java.util.ArrayList;

public class ActionSheet {

    private final Context context;
    private final ArrayList<String> items;
    private String title, cancelTitle;
    private boolean titleHidden;
    private int colorTitle = Color.BLACK, colorCancel = Color.BLACK, colorData = Color.BLACK;

    public ActionSheet(Context context, ArrayList<String> items) {
        this.context = context;
        this.items = items;
    }

    public ActionSheet setTitle(String title) { this.title = title; return this; }
    public ActionSheet hideTitle() { titleHidden = true; return this; }
    public ActionSheet setCancelTitle(String cancelTitle) { this.cancelTitle = cancelTitle; return this; }
    public ActionSheet setColorTitle(int color) { colorTitle = color; return this; }
    public ActionSheet setColorTitleCancel(int color) { colorCancel = color; return this; }
    public ActionSheet setColorData(int color) { colorData = color; return this; }

    public void create(final ActionSheetCallBack callBack) {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView textView = (TextView) super.getView(position, convertView, parent);
                textView.setTextColor(colorData);
                return textView;
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setAdapter(adapter, (dialog, which) -> callBack.data(items.get(which), which));
        if (cancelTitle != null) {
            builder.setNegativeButton(cancelTitle, null);
        } else {
            builder.setNegativeButton(android.R.string.cancel, null);
        }
        if (!titleHidden && title != null && !title.isEmpty()) {
            SpannableString spannable = new SpannableString(title);
            spannable.setSpan(new ForegroundColorSpan(colorTitle), 0, title.length(), 0);
            builder.setTitle(spannable);
        }
        AlertDialog dialog = builder.show();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(colorCancel);
    }
}
