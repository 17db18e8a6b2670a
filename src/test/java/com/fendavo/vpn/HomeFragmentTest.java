/*
 * Robolectric tests that start MainActivity and drive the home screen, drawer and child screens by
 * clicks. The main looper is paused, so posted work, broadcasts and the core's one-second ticks
 * run only when a test idles it. Robolectric records started services without running them, so a
 * connecting test grants the VPN permission with setPrepareResult(null) and starts the recorded
 * service itself. Tests that need a working tunnel first start a local echo server.
 */
package com.fendavo.vpn;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.fendavo.lib.v2ray.core.V2rayCoreManager.ConnectionStates.V2RAY_CONNECTED;
import static com.fendavo.lib.v2ray.core.V2rayCoreManager.ConnectionStates.V2RAY_DISCONNECTED;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.fendavo.lib.v2ray.V2rayController;
import com.fendavo.lib.v2ray.services.V2rayVPNService;
import com.fendavo.vpn.activities.MainActivity;
import com.fendavo.vpn.dialogs.UpdateDialog;
import com.fendavo.vpn.fragments.HomeFragment;
import com.fendavo.vpn.utils.AppConfigs;
import com.fendavo.vpn.utils.ServersUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import tunnel.ShadowVpnServiceBuilder;
import v2rayvpn.anyone.freevpn.proxy.R;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {
    private MainActivity activity;
    private ServerSocket server;

    /**
     * Emptying APP_DATA makes loadAppData read app_data.json again, because it skips reading while
     * "servers" is present, so each test starts from the first server and the file's limits.
     */
    @Before
    public void startApp() {
        // app statics outlive a test
        AppConfigs.APP_DATA = new JSONObject();
        // Both the current and the last state of the home screen are reset, so no test inherits a
        // connection.
        HomeFragment.VPN_CONNECTION_STATE = HomeFragment.LAST_VPN_CONNECTION_STATE = HomeFragment.VPN_DISCONNECTED;
        // Runs create, start and resume, so the app data is loaded and the home fragment is added.
        activity = Robolectric.setupActivity(MainActivity.class);
    }

    @After
    public void stop() throws IOException {
        // A no-op when nothing is connected, by stopCore's guard; otherwise it stops the core and
        // closes the tunnel before the next test.
        V2rayController.StopV2ray(activity);
        if (server != null) {
            server.close();
        }
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void idle() {
        // Runs what is due on the main looper without moving its clock; idleFor moves the clock
        // too, which is what fires the ticks.
        shadowOf(getMainLooper()).idle();
    }

    private void idleFor(Duration duration) {
        shadowOf(getMainLooper()).idleFor(duration);
    }

    private void click(int id) {
        // Idling after the click lets the transactions and posts it caused run.
        activity.findViewById(id).performClick();
        idle();
    }

    // a button of the latest dialog; its listener runs on the main looper
    private void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    private Fragment fragment(String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    // runs what the worker threads post until the condition holds
    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 250 rounds of 20 ms, about 5 s of real time, sleeping so worker threads progress
        // and idling so their posts run; the final assert fails the test on timeout.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    // the first server's outbound in app_data.json, echoing what it gets
    private void listen() throws IOException {
        server = new ServerSocket();
        // Reuse is set before bind so a port left waiting by an earlier test can be bound again.
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress("127.0.0.1", 20801));
        new Thread(() -> {
            try {
                // The accept loop ends when stop closes the socket and accept throws.
                while (true) {
                    Socket socket = server.accept();
                    new Thread(() -> {
                        try {
                            // Each connection gets its own thread that copies input to output
                            // until the client closes.
                            socket.getInputStream().transferTo(socket.getOutputStream());
                        } catch (IOException ignored) {
                        }
                    }).start();
                }
            } catch (IOException ignored) {
            }
        }).start();
    }

    // the host's part: run the service the app started
    private void startService() {
        // Creates the service with the intent the app started, using flags 0 and start id 1.
        Robolectric.buildService(V2rayVPNService.class, nextService()).create().startCommand(0, 1);
    }

    private void connect() {
        // A null prepare result means the permission is already given, so the click goes straight
        // to starting the service.
        ShadowVpnService.setPrepareResult(null);
        click(R.id.connect_layout);
        startService();
    }

    private void connected() throws InterruptedException {
        connect();
        waitFor(() -> text(R.id.fh_tv_connection_toggle).equals("Connected"));
    }

    private Intent nextService() {
        // Takes the intent off the queue, so each call returns the next one, or null when none is
        // left.
        return shadowOf(activity.getApplication()).getNextStartedService();
    }

    private Intent nextActivity() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void startShowsSelectedServerDisconnected() {
        // Values of the first server in app_data.json.
        assertEquals("Germany", text(R.id.fh_tv_server_name));
        assertEquals("127.0.0.1", text(R.id.fh_tv_server_ip));
        assertEquals(R.drawable.signal_1, shadowOf(((ImageView) activity.findViewById(R.id.signal)).getDrawable()).getCreatedFromResId());
        assertEquals("Not Connected", text(R.id.fh_tv_connection_toggle));
        // a server entry without an IP still shows its name
        ServersUtils.SELECTED_SERVER.remove("vpn_server_ip");
        // A new activity keeps the edited SELECTED_SERVER, since APP_DATA still holds "servers"
        // and is not read again.
        activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals("Germany", text(R.id.fh_tv_server_name));
    }

    @Test
    public void connectReachesConnectedThroughTheTunnel() throws Exception {
        // The echo server must be up before the core starts so its outbound has a peer.
        listen();
        connected();
        // the remote blocked app isn't installed, so it is skipped
        assertEquals("Germany", ShadowVpnServiceBuilder.established.session);
        assertEquals(List.of(), ShadowVpnServiceBuilder.established.disallowedApplications);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.timer_layout).getVisibility());
        // Connection events are logged under "AppEvents" as the event name, a space and a package
        // name.
        assertTrue(ShadowLog.getLogsForTag("AppEvents").stream().anyMatch(log -> log.msg.startsWith("VPN_CONNECTED")));
        AlertDialog timeDialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Boosting your connection speed...", shadowOf(timeDialog).getMessage().toString());
        // Two seconds is the loading dialog's delay; no ad is cached, so the dialog closes right
        // after it.
        idleFor(Duration.ofSeconds(2));
        assertFalse(timeDialog.isShowing());
    }

    @Test
    public void permissionAnswerLeavesDisconnected() {
        // Without a null prepare result the click starts the permission activity, and
        // receiveResult hands back its answer; neither answer starts the service.
        click(R.id.connect_layout);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("Permission not granted.", ShadowToast.getTextOfLatestToast());
        click(R.id.connect_layout);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertEquals("Permission granted please click again on connection button", ShadowToast.getTextOfLatestToast());
        assertEquals(HomeFragment.VPN_DISCONNECTED, HomeFragment.VPN_CONNECTION_STATE);
        assertNull(nextService());
    }

    @Test
    public void noNetworkStartsNothing() {
        // With no active network the connect click shows a toast and starts nothing.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ShadowVpnService.setPrepareResult(null);
        click(R.id.connect_layout);
        assertEquals("no internet access", ShadowToast.getTextOfLatestToast());
        assertEquals(HomeFragment.VPN_DISCONNECTED, HomeFragment.VPN_CONNECTION_STATE);
        assertNull(nextService());
    }

    @Test
    public void speedsAndCountdownComeFromTheBroadcasts() throws Exception {
        listen();
        connected();
        // 2048 bytes go through the core on local port 10808 and come back from the echo server.
        try (Socket client = new Socket("127.0.0.1", 10808)) {
            client.getOutputStream().write(new byte[2048]);
            client.getInputStream().readNBytes(2048);
        }
        // The sleep lets the core count the bytes in real time; the next tick reports 2048 / 1024
        // = "2.0 KB/s" each way.
        Thread.sleep(200);
        idleFor(Duration.ofSeconds(1));
        assertEquals("2.0 KB/s", text(R.id.tv_speed_up));
        assertEquals("2.0 KB/s", text(R.id.tv_speed_down));
        // a limit of "01:00" with one second gone
        assertEquals("00:59:58", text(R.id.tv_connect_time_hour) + ":" + text(R.id.tv_connect_time_min) + ":" + text(R.id.tv_connect_time_sec));
    }

    @Test
    public void timeLimitEndsTheConnection() throws Exception {
        listen();
        // "00:01" is one minute, so the tick at 60 s is the one that stops.
        ServersUtils.NORMAL_CONNECTION_TIME_LIMIT = "00:01";
        connected();
        // After 59 s the tick still sees fewer than 60 seconds.
        idleFor(Duration.ofSeconds(59));
        assertEquals(V2RAY_CONNECTED, V2rayController.getConnectionState());
        // lets the last connected broadcasts' threads finish first
        Thread.sleep(200);
        idle();
        idleFor(Duration.ofSeconds(1));
        assertEquals(V2RAY_DISCONNECTED, V2rayController.getConnectionState());
        assertEquals("Not Connected", text(R.id.fh_tv_connection_toggle));
    }

    @Test
    public void cancelWhileConnectingStops() {
        ShadowVpnService.setPrepareResult(null);
        // The second click comes while connecting, before the service runs; after Yes, the late
        // service start must not leave the VPN up.
        click(R.id.connect_layout);
        click(R.id.connect_layout);
        answer(AlertDialog.BUTTON_POSITIVE);
        startService();
        idle();
        assertEquals(V2RAY_DISCONNECTED, V2rayController.getConnectionState());
        assertEquals("Not Connected", text(R.id.fh_tv_connection_toggle));
    }

    @Test
    public void disconnectAsksAndStopsOnlyOnYes() throws Exception {
        listen();
        connected();
        click(R.id.connect_layout);
        // No leaves the connection up; Yes stops it before answer returns.
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(V2RAY_CONNECTED, V2rayController.getConnectionState());
        click(R.id.connect_layout);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(V2RAY_DISCONNECTED, V2rayController.getConnectionState());
        assertEquals("Not Connected", text(R.id.fh_tv_connection_toggle));
    }

    @Test
    public void failedServerMovesToTheNext() throws Exception {
        // With no echo server the first server fails, the home screen moves to the second, and
        // within 1200 ms the app starts the service again with it.
        connect();
        waitFor(() -> text(R.id.fh_tv_server_name).equals("Netherlands"));
        idleFor(Duration.ofMillis(1200));
        assertEquals("Netherlands", nextService().getStringExtra("REMARK"));
        // and the first after the last
        ServersUtils.ChangeSelectedServer();
        ServersUtils.ChangeSelectedServer();
        assertSame(ServersUtils.SERVERS.get(0), ServersUtils.SELECTED_SERVER);
    }

    @Test
    public void pickingAServerWhileConnectedShowsItAndStops() throws Exception {
        listen();
        connected();
        click(R.id.fh_ll_servers_list);
        ((ListView) fragment("ServersFragment").requireView()).performItemClick(null, 1, 1);
        idleFor(Duration.ofMillis(200));
        assertTrue(fragment(HomeFragment.FRAGMENT_NAME).isVisible());
        assertEquals("Netherlands", text(R.id.fh_tv_server_name));
        assertEquals(R.drawable.signal_2, shadowOf(((ImageView) activity.findViewById(R.id.signal)).getDrawable()).getCreatedFromResId());
        assertEquals(V2RAY_DISCONNECTED, V2rayController.getConnectionState());
        assertEquals("Not Connected", text(R.id.fh_tv_connection_toggle));
    }

    @Test
    public void shareSendsTheUpdateLink() {
        // Both share buttons, on the home screen and in the drawer, must end their text with the
        // store link.
        click(R.id.fh_ib_share);
        assertTrue(nextActivity().getStringExtra(Intent.EXTRA_TEXT).endsWith(UpdateDialog.UPDATE_LINK));
        click(R.id.cnl_ll_share);
        assertTrue(nextActivity().getStringExtra(Intent.EXTRA_TEXT).endsWith(UpdateDialog.UPDATE_LINK));
    }

    @Test
    public void contactUsRefusesAnEmptyMessage() {
        click(R.id.fh_ib_contact);
        View contact = fragment("ContactUsFragment").requireView();
        contact.findViewById(R.id.fcu_btn_send).performClick();
        assertEquals("Please write your message.", ShadowToast.getTextOfLatestToast());
        assertNull(nextActivity());
        ((EditText) contact.findViewById(R.id.fcu_et_message)).setText("Hello");
        contact.findViewById(R.id.fcu_btn_send).performClick();
        assertEquals("mailto:support@example.com", nextActivity().getDataString());
        // Back pops the contact screen off the stack, so its tag finds nothing until the drawer
        // entry adds it again.
        activity.getOnBackPressedDispatcher().onBackPressed();
        idle();
        assertNull(fragment("ContactUsFragment"));
        click(R.id.cnl_ll_contact_us);
        assertNotNull(fragment("ContactUsFragment"));
    }

    @Test
    public void drawerOpensAndCloses() {
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        click(R.id.fh_ib_drawer);
        // settle after each click, since the drawer moves only when pushed on by hand.
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
        click(R.id.fh_ib_drawer);
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(Gravity.LEFT));
        click(R.id.fh_ib_drawer);
        settle(drawer);
        click(R.id.cnl_iv_close);
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(Gravity.LEFT));
    }

    // the host draws no frames, so the slide is moved on by hand
    private void settle(DrawerLayout drawer) {
        // Moves the clock past the slide, then computeScroll carries the drag helper to its end.
        idleFor(Duration.ofSeconds(1));
        drawer.computeScroll();
        idle();
    }

    @Test
    public void drawerLinksOpenTheirAddresses() {
        // Each drawer entry must start an activity with its own address as data.
        click(R.id.cnl_ll_rate_us);
        assertEquals("market://details?id=v2rayvpn.anyone.freevpn.proxy", nextActivity().getDataString());
        click(R.id.cnl_ll_privacy_policies);
        assertEquals("https://example.com/privacy", nextActivity().getDataString());
        click(R.id.cnl_ll_about_us);
        assertEquals("https://example.com/about", nextActivity().getDataString());
    }

    @Test
    public void settingsSavesBlockedAppsForTheNextConnect() throws Exception {
        // Two launcher activities are registered so the settings query lists them.
        for (String packageName : new String[]{"com.example.first", "com.example.second"}) {
            ComponentName launcher = new ComponentName(packageName, packageName + ".Main");
            shadowOf(activity.getPackageManager()).addActivityIfNotPresent(launcher);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(activity.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        }
        click(R.id.cnl_ll_setting);
        ListView apps = (ListView) fragment("SettingsFragment").requireView();
        int first = -1, second = -1;
        // Rows are found by label, since the list order isn't fixed by the test.
        for (int i = 0; i < apps.getCount(); i++) {
            String label = String.valueOf(apps.getItemAtPosition(i));
            first = label.contains("first") ? i : first;
            second = label.contains("second") ? i : second;
        }
        // Check first, check second, uncheck first: only second stays, saved under "0".
        apps.performItemClick(null, first, first);
        apps.performItemClick(null, second, second);
        apps.performItemClick(null, first, first);
        assertEquals(Map.of("0", "com.example.second"), activity.getSharedPreferences("blockedAppList", Context.MODE_PRIVATE).getAll());
        activity.getOnBackPressedDispatcher().onBackPressed();
        listen();
        connected();
        // The next connect leaves the saved app out of the tunnel.
        assertEquals(List.of("com.example.second"), ShadowVpnServiceBuilder.established.disallowedApplications);
    }

    @Test
    public void reopenedHomeShowsTheRunningVpn() throws Exception {
        listen();
        connected();
        // A new activity over the running core must show it as connected.
        activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals("Connected", text(R.id.fh_tv_connection_toggle));
    }

    @Test
    public void reviewIsNotAskedOnceAnsweredAndBannerOpensItsLink() {
        // The review prompt from startup is the latest dialog; after Later a new activity shows
        // none, so the latest stays the same.
        AlertDialog review = ShadowAlertDialog.getLatestAlertDialog();
        answer(AlertDialog.BUTTON_NEGATIVE);
        Robolectric.setupActivity(MainActivity.class);
        assertSame(review, ShadowAlertDialog.getLatestAlertDialog());
        // The banner's tap opens the link from the app data.
        click(R.id.fh_custom_banner_ads);
        assertEquals("https://example.com", nextActivity().getDataString());
    }

    @Test
    @Config(qualifiers = "fa-rIR")
    public void persianTimerLabelInIran() {
        assertEquals("زمان باقی مانده از اتصال", text(R.id.fh_tv_timer_end));
    }
}
