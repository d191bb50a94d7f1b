/*
 * Base adapter that binds a List to rows inflated from one layout. getView reuses recycled rows,
 * tags each row and its optional checkbox with the current item, restores the check mark from the
 * _checked set and then has the subclass fill the row through populateView. A tap goes to
 * onItemClicked and a long press to the menu from getMenuAdapter, both reading the item back from
 * the view's tag. The list is held, not copied, so after changing it the owner must call
 * notifyDataSetChanged.
 */
package com.obmerix.android.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.obmerix.android.R;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Rows of one layout over a list. A row's tag is its item; a long press shows the row's menu
 * (getMenuAdapter) and a tap calls onItemClicked. A row with a list_item_checkbox checks its item.
 */
public abstract class AbstractListAdapter<T> extends BaseAdapter {

    private final Context _context;
    private final List<T> _list;
    private final int _layoutId;
    /**
     * Checked items in the order they were checked, matched by item equality; nothing here removes
     * an item that has left the list.
     */
    private final Set<T> _checked = new LinkedHashSet<T>();

    private final View.OnClickListener _clickListener = new View.OnClickListener() {
        public void onClick(View v) {
            onItemClicked(v);
        }
    };

    private final View.OnLongClickListener _longClickListener = new View.OnLongClickListener() {
        public boolean onLongClick(View v) {
            MenuAdapter adapter = getMenuAdapter(v);
            if (adapter != null) {
                new MenuBuilder(adapter).show();
            }
            // Returning true consumes the long press, so the row's tap does not fire as well.
            return true;
        }
    };

    private final CompoundButton.OnCheckedChangeListener _checkListener = new CompoundButton.OnCheckedChangeListener() {
        @SuppressWarnings("unchecked")
        public void onCheckedChanged(CompoundButton button, boolean isChecked) {
            // The checkbox's tag is set in getView to the item of the row it is bound to now.
            T item = (T) button.getTag();
            if (isChecked) {
                _checked.add(item);
            } else {
                _checked.remove(item);
            }
        }
    };

    public AbstractListAdapter(Context context, List<T> list, int layoutId) {
        _context = context;
        _list = list;
        _layoutId = layoutId;
    }

    public Context getContext() {
        return _context;
    }

    public int getCount() {
        return _list.size();
    }

    public T getItem(int position) {
        return _list.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View view, ViewGroup parent) {
        T item = getItem(position);
        // Listeners are attached only to freshly inflated rows; recycled rows keep theirs, and
        // since both read the tag they act on the item bound now.
        if (view == null) {
            view = LayoutInflater.from(_context).inflate(_layoutId, parent, false);
            view.setOnClickListener(_clickListener);
            view.setOnLongClickListener(_longClickListener);
        }
        // Set on every call, recycled or not, because the tag is how the click, long-press and
        // check listeners find the row's item.
        view.setTag(item);
        CheckBox checkBox = (CheckBox) view.findViewById(R.id.list_item_checkbox);
        if (checkBox != null) {
            // Detaching first keeps setChecked from running _checkListener while the row is bound,
            // so only the user's taps change _checked.
            checkBox.setOnCheckedChangeListener(null);
            checkBox.setTag(item);
            checkBox.setChecked(_checked.contains(item));
            checkBox.setOnCheckedChangeListener(_checkListener);
        }
        populateView(view, item);
        return view;
    }

    public Set<T> getChecked() {
        // Returns the live set rather than a copy; changes made through it show on the next
        // getView.
        return _checked;
    }

    protected abstract void populateView(View view, T item);

    protected View findView(View view, int id) {
        return view.findViewById(id);
    }

    /**
     * The menu shown on a long press of a row (its tag is the item), or null for none.
     */
    protected MenuAdapter getMenuAdapter(View view) {
        // Null means a long press shows nothing.
        return null;
    }

    protected void onItemClicked(View view) {
    }

    public void switchActivity(Class<?> activityClass) {
        Intent intent = new Intent(_context, activityClass);
        // Android requires FLAG_ACTIVITY_NEW_TASK when starting an activity from a context that is
        // not an Activity.
        if (!(_context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        _context.startActivity(intent);
    }
}
