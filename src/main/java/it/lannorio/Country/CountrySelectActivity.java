/*
 * Hosts a CountrySelectFragment below a toolbar, passing the launching intent's extras on as the
 * fragment's arguments. When the toolbar's up arrow is pressed, it finishes with result code 4.
 */
package it.lannorio.Country;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import it.lannorio.newsengine.R;

public class CountrySelectActivity extends AppCompatActivity {
    private boolean firstTime = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must contain both the toolbar and the fragment_container views looked up
        // below.
        setContentView(R.layout.fragment_container);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        // getSupportActionBar only returns the toolbar-backed bar after setSupportActionBar, so
        // this call must come after it.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        CountrySelectFragment fragment = new CountrySelectFragment();
        // Arguments are attached before the transaction commits, so the fragment already has them
        // when it is created.
        fragment.setArguments(getIntent().getExtras());
        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.fragment_container, fragment)
                .commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.country_select, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                // The caller receives result code 4 before the activity closes.
                setResult(4);
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
