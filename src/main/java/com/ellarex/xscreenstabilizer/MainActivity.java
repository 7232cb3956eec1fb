/*
 * Hosts the settings fragment as the whole content view and inflates the options menu. The
 * fragment is added only on a fresh start, because after recreation the fragment manager restores
 * the one already present and adding another would stack two.
 */
package com.ellarex.xscreenstabilizer;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;

/** The launcher activity: it shows the settings screen and its options menu. */
public class MainActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new MainActivityFragment()).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return super.onCreateOptionsMenu(menu);
    }
}
