// Stand-in for the actionsheets library's ActionSheetCallBack: receives the item chosen in an ActionSheet.
package com.khoiron.actionsheets.callback;

public interface ActionSheetCallBack {
    void data(String data, int position);
}
