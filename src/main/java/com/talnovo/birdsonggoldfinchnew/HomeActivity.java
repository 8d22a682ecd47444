/*
 * Shows the screen titles as a plain list and, on a tap, starts the screen whose class name is
 * built from the package name, "Audio159" and the code at the same position in SCREENS. SCREENS
 * and TITLES are parallel arrays: list row n shows TITLES[n] and opens SCREENS[n], so both must
 * keep the same length and order.
 */
package com.talnovo.birdsonggoldfinchnew;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's start (activity 000): a list of the audio screens; a tap opens one.
 */
public class HomeActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    /**
     * Entry n is appended to ".Audio159" to name the class that row n opens; for example, row 0
     * opens the package name plus ".Audio159089".
     */
    static final String[] SCREENS = {"089", "092", "093", "100", "103", "108", "112", "117", "118", "121",
            "123", "125", "126", "128"};
    private static final int[] TITLES = {R.string.Audio159089_activity_title, R.string.Audio159092_activity_title,
            R.string.Audio159093_activity_title, R.string.Audio159100_activity_title,
            R.string.Audio159103_activity_title, R.string.Audio159108_activity_title,
            R.string.Audio159112_activity_title, R.string.Audio159117_activity_title,
            R.string.Audio159118_activity_title, R.string.Audio159121_activity_title,
            R.string.Audio159123_activity_title, R.string.Audio159125_activity_title,
            R.string.Audio159126_activity_title, R.string.Audio159128_activity_title};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.app_name);
        // The adapter displays text, so each resource id is resolved to its string once, in list
        // order.
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < TITLES.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        // The ListView is built in code and becomes the whole content view, so no layout resource
        // is involved.
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // by class name, so that the list does not depend on the screens' classes
        startActivity(new Intent().setClassName(this, getPackageName() + ".Audio159" + SCREENS[position]));
    }
}
