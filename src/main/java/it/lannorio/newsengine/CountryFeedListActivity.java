/*
 * Shows every supported language as an expandable group of its feeds, with a checkbox for each
 * feed, and narrows the list by feed title as the user types in the toolbar's search view. The
 * CountryFeedListAdapter built in onCreate holds the data and does the filtering; the activity
 * only wires the list and the search box to it.
 */
package it.lannorio.newsengine;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ExpandableListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;

public class CountryFeedListActivity extends AppCompatActivity {
    CountryFeedListAdapter listAdapter;
    private ExpandableListView expListView;
    boolean firstTime = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_country_feed_list);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        expListView = (ExpandableListView)findViewById(R.id.lvExp);

        // setting list adapter

        listAdapter = new CountryFeedListAdapter(this);
        expListView.setAdapter(listAdapter);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.country_feed_list, menu);

        MenuItem mt = menu.findItem(R.id.searchView);
        if (mt != null) {
            // MenuItemCompat.getActionView is used to get the SearchView for the menu item; a null
            // result leaves search inactive.
            SearchView sv = (SearchView) MenuItemCompat.getActionView(mt);
            if (sv != null) {
                sv.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String s) {
                        // Returning false leaves the submit to the SearchView's default handling;
                        // filtering already happened while typing.
                        return false;
                    }

                    @Override
                    public boolean onQueryTextChange(String s) {
                        // Each change filters again, and an empty query restores the full list.
                        listAdapter.filterText(s);
                        return true;
                    }
                });
            }
        }
        // Returning true makes the menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
}
