/*
 * Runs searches and shows their results. The button sends the trimmed query to SEARCH_MANAGER.
 * refresh copies getResults() into the adapter's list on every resume and on code 40. Results
 * arrive through those refreshes, not as a return value from the search call.
 */
package com.obmerix.android.activities;

import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.obmerix.android.R;
import com.obmerix.android.adapters.SearchResultAdapter;
import com.obmerix.android.models.SearchResult;
import com.obmerix.android.services.Engine;
import com.obmerix.android.views.AbstractActivity;
import com.obmerix.android.views.ObmeRixOptionsMenuBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * The Search tab: a query sent to the peers (SEARCH_MANAGER) and its results, listed again on
 * its code 40.
 */
public class SearchActivity extends AbstractActivity {

    /**
     * The adapter's backing list, refilled in place by refresh.
     */
    private final List<SearchResult> _results = new ArrayList<SearchResult>();
    private SearchResultAdapter _adapter;

    public SearchActivity() {
        super(R.layout.activity_search, true, new ObmeRixOptionsMenuBuilder());
    }

    @Override
    protected void initComponents() {
        _adapter = new SearchResultAdapter(this, _results);
        ((ListView) findView(R.id.search_results)).setAdapter(_adapter);
        final EditText query = (EditText) findView(R.id.search_query);
        final View button = findView(R.id.search_button);
        clickOnEnter(query, button);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String text = query.getText().toString().trim();
                // An empty or blank query starts no search and keeps the current checks.
                if (text.length() > 0) {
                    // Clears the checked results before a new search, so checks made on the old
                    // list do not carry over.
                    _adapter.getChecked().clear();
                    Engine.INSTANCE.SEARCH_MANAGER.performSearch(text);
                }
            }
        });
        registerToSubject(Engine.INSTANCE.SEARCH_MANAGER);
    }

    @Override
    protected void onResume() {
        super.onResume();
        refresh();
    }

    @Override
    protected void handleMessage(Message msg) {
        if (msg.what == 40) {
            refresh();
        }
    }

    /**
     * Replaces the shown results with the manager's current ones.
     */
    private void refresh() {
        _results.clear();
        _results.addAll(Engine.INSTANCE.SEARCH_MANAGER.getResults());
        _adapter.notifyDataSetChanged();
    }
}
