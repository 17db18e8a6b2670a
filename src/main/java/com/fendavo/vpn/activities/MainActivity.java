package com.fendavo.vpn.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.fendavo.vpn.ads.admob.AdmobWrapper;
import com.fendavo.vpn.fragments.HomeFragment;
import com.fendavo.vpn.interfaces.ChangeFragmentListener;
import com.fendavo.vpn.utils.AppConfigs;

/**
 * Loads the app data and the ads, then shows the home screen. Other screens are added over the
 * hidden home screen and put on the back stack, so Back returns to the same home screen.
 */
public class MainActivity extends AppCompatActivity implements ChangeFragmentListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            AppConfigs.loadAppData(this);
        } catch (Exception e) {
            throw new RuntimeException("app data can't be read", e);
        }
        AdmobWrapper.loadAds(this);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, new HomeFragment(), HomeFragment.FRAGMENT_NAME).commit();
        }
    }

    // clearBackStack is false at every call and not read.
    @Override
    public void changeFragment(Fragment current, Fragment next, String tag, boolean clearBackStack) {
        getSupportFragmentManager().beginTransaction().hide(current).add(android.R.id.content, next, tag).addToBackStack(tag).commit();
    }
}
