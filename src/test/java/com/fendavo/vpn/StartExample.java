package com.fendavo.vpn;

import android.widget.TextView;

import com.fendavo.vpn.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import v2rayvpn.anyone.freevpn.proxy.R;

/**
 * Starts the app as its host would and prints what the home screen shows. Not part of the test
 * run; see README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        for (int id : new int[]{R.id.fh_tv_server_name, R.id.fh_tv_server_ip, R.id.fh_tv_connection_toggle}) {
            System.out.println(activity.getResources().getResourceEntryName(id) + ": " + ((TextView) activity.findViewById(id)).getText());
        }
    }
}
