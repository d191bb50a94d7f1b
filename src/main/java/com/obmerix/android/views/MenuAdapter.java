/*
 * Shows a list of MenuAction objects one text per row; the constructor adds each action's text in
 * list order, so a row's position is also the index of its action.
 */
package com.obmerix.android.views;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * The actions a MenuBuilder dialog lists under its title, one text a row.
 */
public class MenuAdapter extends ArrayAdapter<String> {

    private final String _title;
    private final List<MenuAction> _actions;

    public MenuAdapter(Context context, String title, List<MenuAction> actions) {
        super(context, android.R.layout.simple_list_item_1);
        _title = title;
        _actions = actions;
        for (MenuAction action : actions) {
            add(action.getText());
        }
    }

    public String getTitle() {
        return _title;
    }

    /**
     * The position comes from the row, so this works only because rows were added in the same
     * order as the actions list.
     */
    public MenuAction getAction(int position) {
        return _actions.get(position);
    }
}
