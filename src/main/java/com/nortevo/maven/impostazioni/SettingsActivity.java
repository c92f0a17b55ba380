/*
 * Hosts the settings pages in one full-screen activity: a bottom navigation bar swaps fragments
 * into a single container, and the back button closes the activity. The first page comes from the
 * intent's FRAGMENT_ID extra, and the bar's selected item is set to match it. Immersive flags are
 * set on creation and set again whenever the window regains focus.
 */
package com.nortevo.maven.impostazioni;

import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentContainerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.nortevo.maven.R;

import vrsettings.VRSettingFragment;

public class SettingsActivity extends AppCompatActivity implements View.OnClickListener {
    private ImageButton backButton;
    private BottomNavigationView bottomNavigation;

    private FragmentContainerView fragmentContainer;

    @Override
    public void onClick(View v) {
        // Only the back button is registered with this listener; any other id does nothing.
        if(v.getId() == R.id.backButton)
            finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        backButton = (ImageButton) findViewById(R.id.backButton);
        backButton.setOnClickListener(this);
        bottomNavigation = (BottomNavigationView) findViewById(R.id.bottomNavigationSettingsView) ;
        bottomNavigation.setBackgroundColor(Color.DKGRAY);
        fragmentContainer = (FragmentContainerView) findViewById(R.id.fragmentContainerView);

        bottomNavigation.setOnItemSelectedListener(this::handleNavigationItem);
        // FRAGMENT_ID 4 opens the VR settings page. A missing extra, which defaults to 0, or any
        // other value opens the general settings page.
        int pageToOpen = getIntent().getIntExtra("FRAGMENT_ID",0);
        Fragment fragment;
        int fragmID;
        switch (pageToOpen)
        {
            case 4:fragment = new VRSettingFragment();fragmID = R.id.VRSettingFragment;break;
            default:fragment = new settingsFragment() ;fragmID = R.id.settingsFragment;break ;
        }
        bottomNavigation.setSelectedItemId(fragmID) ;
        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainerView, fragment).commit();

    }
    /**
     * Each tap builds a fresh fragment instance, so a page's state is rebuilt every time it is
     * shown; returning true lets the bar mark the tapped item as selected.
     */
    private boolean handleNavigationItem(MenuItem menuItem) {
        Fragment fragment = null;
        switch (menuItem.getItemId()) {
            case R.id.settingsFragment:
                fragment = new settingsFragment();
                break;
            case R.id.limitsFragment:
                fragment = new limitsFragment();
                break;
            case R.id.returnHomeFragment:
                fragment = new returnHomeFragment();
                break;
            case R.id.VRSettingFragment:
                fragment = new VRSettingFragment();
                break;

        }
        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainerView,fragment).commit();
        return true;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        View rootView = getWindow().getDecorView();
        // The system can drop the hidden-bar flags when focus moves away, for example to a dialog,
        // so they are set again here. The sticky immersive flag lets a swipe show the bars briefly
        // without clearing the flags.
        if (hasFocus) {
            getWindow().setStatusBarColor(Color.TRANSPARENT);
            getWindow().setNavigationBarColor(Color.TRANSPARENT);
            rootView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

}
