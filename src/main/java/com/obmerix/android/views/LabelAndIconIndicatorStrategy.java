/*
 * Builds the view shown as one tab's indicator: it inflates view_tab_indicator, puts the given
 * drawable into the TabImageView with id tab_indicator_icon and the label into
 * tab_indicator_label. Each call inflates a new view from the stored context, widget, label and
 * icon.
 */
package com.obmerix.android.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabWidget;
import android.widget.TextView;

import com.obmerix.android.R;

/**
 * A tab's indicator: its icon (a TabImageView, tab_indicator_icon, which can show a badge) over
 * its label.
 */
public class LabelAndIconIndicatorStrategy {

    private final Context _context;
    private final TabWidget _tabWidget;
    private final String _label;
    private final Drawable _icon;

    public LabelAndIconIndicatorStrategy(Context context, TabWidget tabWidget, String label, Drawable icon) {
        _context = context;
        _tabWidget = tabWidget;
        _label = label;
        _icon = icon;
    }

    public View createIndicatorView() {
        // Passing the TabWidget as parent with attach false gives the root the widget's layout
        // parameters without adding it, leaving that to the caller.
        View view = LayoutInflater.from(_context).inflate(R.layout.view_tab_indicator, _tabWidget, false);
        ((TabImageView) view.findViewById(R.id.tab_indicator_icon)).setImageDrawable(_icon);
        ((TextView) view.findViewById(R.id.tab_indicator_label)).setText(_label);
        return view;
    }
}
