/*
 * Drives the main VPN screen: it reflects the tunnel's state, starts and stops the tunnel, and
 * routes the user to the servers, settings and contact screens. A click on the connect area goes
 * through prepareConnection, which asks for VPN permission if needed, and then through
 * startConnection, which hands the selected server's decoded config and a list of excluded apps to
 * V2rayController. Progress comes back as broadcasts to mainBroadcastReceiver, which updates the
 * speed and time labels and, once connected, runs testConnection on a worker thread. That test
 * either switches server or leads to loadAfterConnectAds and the final connected state. Every UI
 * change goes through setFragmentState, which keeps VPN_CONNECTION_STATE and
 * LAST_VPN_CONNECTION_STATE as static fields, so their values outlive a single fragment instance.
 * Instance flags make the connection test and the after-connect ad run once per connection.
 */
package com.fendavo.vpn.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.airbnb.lottie.LottieAnimationView;
import com.fendavo.lib.v2ray.V2rayController;
import com.fendavo.lib.v2ray.core.V2rayCoreManager;
import com.fendavo.vpn.ads.AdsServicesWrapper;
import com.fendavo.vpn.ads.admob.AdmobInterstitialAds;
import com.fendavo.vpn.ads.admob.AdmobNativeAds;
import com.fendavo.vpn.ads.admob.AdmobWrapper;
import com.fendavo.vpn.ads.custom.CustomBanner;
import com.fendavo.vpn.dialogs.DisconnectDialog;
import com.fendavo.vpn.dialogs.GoogleReviewDialog;
import com.fendavo.vpn.dialogs.ProcessDialog;
import com.fendavo.vpn.dialogs.TimeLoadingDialog;
import com.fendavo.vpn.dialogs.UpdateDialog;
import com.fendavo.vpn.interfaces.ChangeFragmentListener;
import com.fendavo.vpn.network.NetworkUtils;
import com.fendavo.vpn.utils.AppConfigs;
import com.fendavo.vpn.utils.BlockedAppsUtils;
import com.fendavo.vpn.utils.CryptoUtils;
import com.fendavo.vpn.utils.ServersUtils;
import com.bumptech.glide.Glide;
import com.google.android.gms.ads.interstitial.InterstitialAd;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

import v2rayvpn.anyone.freevpn.proxy.R;

/**
 * The three VPN_* codes are the only values setFragmentState switches on. VPN_CONNECTION_STATE is
 * the state most recently requested and is read by the click handlers. LAST_VPN_CONNECTION_STATE
 * is the state whose one-time actions (map animation, dialogs, flag resets) have already run.
 */
public class HomeFragment extends Fragment {
    public static final String FRAGMENT_NAME = "HomeFragment";
    public static final int VPN_DISCONNECTED = 100;
    public static final int VPN_CONNECTED = 101;
    public static final int VPN_CONNECTING = 102;
    public static int VPN_CONNECTION_STATE = VPN_DISCONNECTED;
    public static int LAST_VPN_CONNECTION_STATE = VPN_DISCONNECTED;
    public static DrawerLayout drawer;
    private RotateAnimation rotateAnimation;
    private LottieAnimationView mapview;
    private LottieAnimationView ivConnectionAnim;
    private LottieAnimationView ivConnectionAnim2;
    private ImageView ConnectButton;
    private TextView tvServerName;
    private TextView tvServerIP;
    private ImageView ivServerFlag;
    private ImageView signal;
    private TextView tvConnectionToggle;
    private ChangeFragmentListener changeFragmentListener;
    private ProcessDialog processDialog;
    private BroadcastReceiver mainBroadcastReceiver;
    private TextView tvSpeedUp;
    private TextView tvSpeedDown;
    TextView tvTimerLimit;
    private View timer_layout;
    private boolean isStopConnectionRequested = false;
    TextView tv_connect_time_hour, tv_connect_time_min, tv_connect_time_sec;
    private JSONObject rewardedInterstitialAdsToken, timeInterstitialAdsToken;
    private View HomeFragmentView;
    //activity result
    ActivityResultLauncher<Intent> activityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        // The launcher is a field initializer because AndroidX requires registerForActivityResult
        // to be called before the fragment is created. Even when permission is granted the tunnel
        // is not started here; the screen returns to disconnected and the user must tap connect
        // again.
        if (result.getResultCode() == Activity.RESULT_OK) {
            Toast.makeText(requireContext(), "Permission granted please click again on connection button", Toast.LENGTH_SHORT).show();
            setFragmentState(VPN_DISCONNECTED, "Tap To Connect");
        } else {
            Toast.makeText(requireContext(), "Permission not granted.", Toast.LENGTH_LONG).show();
            setFragmentState(VPN_DISCONNECTED, "Permission Error");
        }
    });

    /**
     * All view lookups and listener wiring happen in initVariables, which relies on
     * HomeFragmentView already being inflated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        HomeFragmentView = inflater.inflate(R.layout.fragment_home, container, false);
        initVariables();
        return HomeFragmentView;
    }

    /**
     * Order matters here: every findViewById must come before the state switch below, because
     * setFragmentState touches those views. processDialog is assigned near the end, but it is only
     * used from click handlers that cannot fire before this method returns. The two ad tokens are
     * read once and later decide which TimeLoadingDialog variant the connected state shows.
     */
    private void initVariables() {
        changeFragmentListener = (ChangeFragmentListener) requireActivity();
        drawer = HomeFragmentView.findViewById(R.id.drawer_layout);
        rewardedInterstitialAdsToken = AdsServicesWrapper.getToken("boost_speed_ads", false);
        timeInterstitialAdsToken = AdsServicesWrapper.getToken("full_add_time_reward", false);
        HomeFragmentView.findViewById(R.id.fh_ib_share).setOnClickListener(v -> {
            try {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, "Download Best Free VPN :  " + getResources().getString(R.string.app_name) + " : " + UpdateDialog.UPDATE_LINK);
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
                AppConfigs.logClickEvent("SHARE_HOME");
            } catch (Exception ex) {
                NetworkUtils.showToastError(requireActivity(), "Can`t load at this moments.", ex.toString());
            }
        });
        HomeFragmentView.findViewById(R.id.fh_ib_contact).setOnClickListener(v -> {
            try {
                changeFragmentListener.changeFragment(this, new ContactUsFragment(), "ContactUsFragment", false);
                AppConfigs.logClickEvent("CONTACTUS_HOME");
            } catch (Exception e) {
                NetworkUtils.showToastError(requireActivity(), "Can`t load at this moments.", e.toString());
            }
        });
        // The toggle is given no toolbar, so it is only used as a drawer listener.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(requireActivity(), drawer, null, R.string.left_navigation_drawer_open, R.string.left_navigation_drawer_close);
        //draw line as navigation menu open or close
        drawer.addDrawerListener(toggle);
        initLeftNavigationMenuViews();
        ivConnectionAnim = HomeFragmentView.findViewById(R.id.fh_iv_connection_anim);
        ivConnectionAnim2 = HomeFragmentView.findViewById(R.id.fh_iv_connection_anim2);
        ConnectButton = HomeFragmentView.findViewById(R.id.fh_iv_connect);
        mapview = HomeFragmentView.findViewById(R.id.mapview);
        tvConnectionToggle = HomeFragmentView.findViewById(R.id.fh_tv_connection_toggle);
        tvServerName = HomeFragmentView.findViewById(R.id.fh_tv_server_name);
        tvServerIP = HomeFragmentView.findViewById(R.id.fh_tv_server_ip);
        ivServerFlag = HomeFragmentView.findViewById(R.id.fh_iv_server_flag);
        signal = HomeFragmentView.findViewById(R.id.signal);
        tvSpeedDown = HomeFragmentView.findViewById(R.id.tv_speed_down);
        tvSpeedUp = HomeFragmentView.findViewById(R.id.tv_speed_up);
        tvTimerLimit = HomeFragmentView.findViewById(R.id.fh_tv_timer_end);
        // When USER_COUNTRY equals "IR" (ignoring case), the timer caption is replaced by the
        // fixed string below; otherwise the layout's own text stays.
        if (AppConfigs.USER_COUNTRY.equalsIgnoreCase("IR"))
            tvTimerLimit.setText("زمان باقی مانده از اتصال");
        timer_layout = HomeFragmentView.findViewById(R.id.timer_layout);
        tv_connect_time_hour = HomeFragmentView.findViewById(R.id.tv_connect_time_hour);
        tv_connect_time_min = HomeFragmentView.findViewById(R.id.tv_connect_time_min);
        tv_connect_time_sec = HomeFragmentView.findViewById(R.id.tv_connect_time_sec);
        timer_layout.setVisibility(View.GONE);
        //rotate anim
        rotateAnimation = new RotateAnimation(0, 358, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        // This gives one full turn every 2000 ms with constant speed, repeating until
        // setFragmentState cancels it on connect or disconnect.
        rotateAnimation.setDuration(2000);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setInterpolator(new LinearInterpolator());

        //check if user closed the activity and vpn is still running
        switch (V2rayController.getConnectionState().toString()) {
            // The tunnel can outlive the screen, so the UI is synced to the controller's current
            // state. For an existing connection, both ad and test flags are set and LAST is set to
            // VPN_CONNECTED before setFragmentState runs. That skips the one-time connected
            // actions and stops later CONNECTED broadcasts from retesting or showing the
            // after-connect ad again. The map is therefore started by hand.
            case "V2RAY_CONNECTING":
                setFragmentState(VPN_CONNECTING, "Connecting...");
                break;
            case "V2RAY_CONNECTED":
                isAfterConnectAdsLoaded = true;
                isConnectionTestFinished = true;
                LAST_VPN_CONNECTION_STATE = VPN_CONNECTED;
                mapview.setAnimation(R.raw.connected_map);
                mapview.playAnimation();
                setFragmentState(VPN_CONNECTED, "Connection Secure");
                break;
            case "V2RAY_DISCONNECTED":
                setFragmentState(VPN_DISCONNECTED, "Not Connected");
                break;
        }

        // disconnected or connecting -> clicked
        HomeFragmentView.findViewById(R.id.connect_layout).setOnClickListener(v -> {
            // Connected leads to the before-disconnect ad and then a confirmation. Connecting
            // opens a cancel dialog, which sets isStopConnectionRequested so the receiver stops
            // the tunnel if it reports CONNECTED later. Disconnected shows the cached pre-connect
            // interstitial if one exists, and in that case this handler does not call
            // prepareConnection. Without a cached ad, or if showing it throws, the stop flag is
            // cleared and the connection is prepared.
            if (VPN_CONNECTION_STATE == VPN_CONNECTED) {
                loadBeforeDisconnectAds();
            } else if (VPN_CONNECTION_STATE == VPN_CONNECTING) {
                new DisconnectDialog(requireActivity(), () -> {
                    isStopConnectionRequested = true;
                    stopConnection();
                });
            } else {
                try {
                    if (AdmobWrapper.interstitialAdBFC != null) {
                        AdmobWrapper.interstitialAdBFC.show(requireActivity());
                    } else {
                        isStopConnectionRequested = false;
                        prepareConnection();
                    }
                } catch (Exception ex) {
                    isStopConnectionRequested = false;
                    prepareConnection();
                }
            }
        });
        //open servers list
        HomeFragmentView.findViewById(R.id.fh_ll_servers_list).setOnClickListener(v -> {
            // The interstitial gate applies only while connected. If no ad is cached, the servers
            // screen opens straight away; otherwise it opens after the ad is dismissed.
            if (VPN_CONNECTION_STATE == VPN_CONNECTED) {
                processDialog.show(1);
                new AdmobInterstitialAds(requireContext(), requireActivity(), "main_open_servers_list", false, new AdmobInterstitialAds.InterstitialAdListener() {
                    @Override
                    public void onInterstitialAdLoaded(boolean isOnCache, InterstitialAd interstitialAd) {
                        processDialog.dismiss();
                        if (isOnCache) {
                            interstitialAd.show(requireActivity());
                        } else {
                            changeFragmentListener.changeFragment(HomeFragment.this, new ServersFragment(), "ServersFragment", false);
                        }
                    }

                    @Override
                    public void onInterstitialAdShowDone() {
                        processDialog.dismiss();
                        changeFragmentListener.changeFragment(HomeFragment.this, new ServersFragment(), "ServersFragment", false);
                    }
                });
            } else {
                changeFragmentListener.changeFragment(this, new ServersFragment(), "ServersFragment", false);
            }
            AppConfigs.logClickEvent("SERVER_LIST");
        });
        updateServerInfo();
        // A server picked in ServersFragment refreshes the labels here. If a tunnel is up or
        // starting, it is stopped, and the disconnected state is forced 200 ms later. The user
        // then has to reconnect to the new server by hand.
        ServersFragment.setChangeServerListener(() -> {
            updateServerInfo();
            if (VPN_CONNECTION_STATE != VPN_DISCONNECTED) {
                stopConnection();
                try {
                    new Handler().postDelayed(() -> setFragmentState(VPN_DISCONNECTED, "Not Connected"), 200);
                } catch (Exception ignored) {
                }
            }
        });
        processDialog = new ProcessDialog(requireActivity());
        //load native ads
        if (AdmobWrapper.admobNativeAds != null && AdmobWrapper.nativeAds != null) {
            // Both the loader and an already loaded native ad must exist before the holder is
            // filled; otherwise the holder keeps its layout contents.
            AdmobNativeAds.populateUnifiedNativeAdView(getActivity(), AdmobWrapper.nativeAds, HomeFragmentView.findViewById(R.id.fh_native_ads_holder));
        }
        //custom banner ads
        new CustomBanner(requireActivity(), HomeFragmentView.findViewById(R.id.fh_custom_banner_ads));
        //load google review dialog
        new GoogleReviewDialog(requireContext(), requireActivity());

        // Each broadcast carries the speeds, the STATE and the elapsed HOURS, MINUTES and SECONDS.
        // Any missing extra or parse error throws and is swallowed, so that broadcast is dropped
        // without changing the UI.
        mainBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    // The speed strings are shown as received, before the state is checked, so
                    // they update in every state.
                    tvSpeedUp.setText(intent.getExtras().getString("UPLOAD_SPEED"));
                    tvSpeedDown.setText(intent.getExtras().getString("DOWNLOAD_SPEED"));
                    // CONNECTED arrives repeatedly while the tunnel is up. A new test thread
                    // starts on each one, but testConnection's flags make only the first one do
                    // real work.
                    switch (intent.getExtras().getSerializable("STATE").toString()) {
                        case "V2RAY_CONNECTED":
                            //request cancel -> stop everything
                            if (isStopConnectionRequested) {
                                stopConnection();
                            } else {
                                // The test runs off the main thread; testConnection posts its UI
                                // work through setFragmentState or runOnUiThread.
                                new Thread(() -> testConnection()).start();
                            }
                            // The countdown is shown only after setFragmentState has committed the
                            // connected state.
                            if (LAST_VPN_CONNECTION_STATE == VPN_CONNECTED) {
                                String time = V2rayCoreManager.CONNECTION_LIMITATION_TIME;
                                // CONNECTION_LIMITATION_TIME is read as "HH:MM", taking characters
                                // 0–1 as hours and 3–4 as minutes.
                                int hours = Integer.parseInt(time.substring(0, 2));
                                int minutes = Integer.parseInt(time.substring(3, 5));
                                hours = hours - Integer.parseInt(intent.getExtras().getSerializable("HOURS").toString());
                                // Remaining time is the limit minus the elapsed time, borrowing
                                // one minute so seconds count down from 59. Example: with limit
                                // "01:30" and elapsed 0 h 10 min 15 s, hours = 1, minutes = 30 −
                                // 10 − 1 = 19 and seconds = 59 − 15 = 44, shown as 01:19:44.
                                minutes = minutes - Integer.parseInt(intent.getExtras().getSerializable("MINUTES").toString()) - 1;
                                int seconds = 59 - Integer.parseInt(intent.getExtras().getSerializable("SECONDS").toString());
                                // Borrow steps for negative fields. Example: with limit "01:00"
                                // and elapsed 0 h 5 min 0 s, minutes = 0 − 5 − 1 = −6, which
                                // becomes 54 with hours 0, shown as 00:54:59.
                                if (seconds < 0) {
                                    seconds = seconds + 60;
                                    minutes = minutes - 1;
                                }
                                if (minutes < 0) {
                                    minutes = minutes + 60;
                                    hours = hours - 1;
                                }
                                tv_connect_time_hour.setText(String.format("%02d", hours));
                                tv_connect_time_min.setText(String.format("%02d", minutes));
                                tv_connect_time_sec.setText(String.format("%02d", seconds));
                            }
                            break;
                        case "V2RAY_CONNECTING":
                            // After a cancel request, CONNECTING reports are ignored so the label
                            // does not go back to "Connecting...".
                            if (isStopConnectionRequested) {
                                break;
                            }
                            setFragmentState(VPN_CONNECTING, "Connecting...");
                            break;
                        case "V2RAY_DISCONNECTED":
                            // The screen follows the service's DISCONNECTED report, which also
                            // resets the per-connection flags inside setFragmentState.
                            setFragmentState(VPN_DISCONNECTED, "Not Connected");
                            break;
                    }
                } catch (Exception ex) {
                }
            }
        };
        // The registration is not exported, so only broadcasts from this app with the action
        // "AnyOne_CONNECTION_INFO" reach the receiver. onDestroy unregisters it from the same
        // activity.
        ContextCompat.registerReceiver(requireActivity(), mainBroadcastReceiver, new IntentFilter("AnyOne_CONNECTION_INFO"), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Wires the left drawer's header toggle and its menu entries. Share and rate open external
     * intents, privacy and about open URLs taken from AppConfigs.APP_DATA, and settings and
     * contact swap fragments. A failure to start an intent or read a URL key is shown as a toast
     * instead of crashing.
     */
    private void initLeftNavigationMenuViews() {
        //left navigation
        HomeFragmentView.findViewById(R.id.fh_ib_drawer).setOnClickListener(v -> {
            // The header button toggles the drawer; the close icon inside the menu only closes it.
            if (drawer.isDrawerOpen(Gravity.LEFT)) {
                drawer.closeDrawer(Gravity.LEFT);
            } else {
                drawer.openDrawer(Gravity.LEFT);
            }
        });
        HomeFragmentView.findViewById(R.id.cnl_iv_close).setOnClickListener(v -> {
            if (drawer.isDrawerOpen(Gravity.LEFT)) {
                drawer.closeDrawer(Gravity.LEFT);
            }
        });
        // The drawer is closed before the chooser opens, so it is already shut when the user
        // returns.
        HomeFragmentView.findViewById(R.id.cnl_ll_share).setOnClickListener((View v) -> {
            drawer.closeDrawer(Gravity.LEFT);
            try {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, "Download " + getResources().getString(R.string.app_name) + " : " + UpdateDialog.UPDATE_LINK);
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
                AppConfigs.logClickEvent("SHARE_SIDE_BAR");
            } catch (Exception ex) {
                NetworkUtils.showToastError(requireActivity(), "Can`t load at this moments.", ex.toString());
            }
        });
        HomeFragmentView.findViewById(R.id.cnl_ll_rate_us).setOnClickListener((View v) -> {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=v2rayvpn.anyone.freevpn.proxy")));
                AppConfigs.logClickEvent("RATE_US_SIDE_BAR");
            } catch (Exception ex) {
                NetworkUtils.showToastError(requireActivity(), "Can`t load at this moments.", ex.toString());
            }
        });
        // A missing "privacy_policies_url" key throws from getString and lands in the catch,
        // giving the same toast as a failed intent.
        HomeFragmentView.findViewById(R.id.cnl_ll_privacy_policies).setOnClickListener((View v) -> {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(AppConfigs.APP_DATA.getString("privacy_policies_url")));
                startActivity(intent);
            } catch (Exception e) {
                NetworkUtils.showToastError(requireActivity(), "Can`t load at this moments.", e.toString());
            }
        });
        HomeFragmentView.findViewById(R.id.cnl_ll_setting).setOnClickListener((View v) -> {
            changeFragmentListener.changeFragment(this, new SettingsFragment(), "SettingsFragment", false);
            AppConfigs.logClickEvent("SETTINGS_MENU");
        });
        HomeFragmentView.findViewById(R.id.cnl_ll_contact_us).setOnClickListener(v -> changeFragmentListener.changeFragment(this, new ContactUsFragment(), "ContactUsFragment", false));
        HomeFragmentView.findViewById(R.id.cnl_ll_about_us).setOnClickListener(v -> {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(AppConfigs.APP_DATA.getString("telegram_channel")));
                startActivity(intent);
            } catch (Exception e) {
                NetworkUtils.showToastError(requireActivity(), "Can`t load at this moments.", e.toString());
            }
        });
    }

    /**
     * Any running tunnel is stopped first, so a new start always begins from a stopped core.
     * Without a network the state goes back to disconnected. When VpnService.prepare returns a
     * non-null intent, the system permission screen is shown and the result handler takes over; a
     * null intent means permission is already held.
     */
    private void prepareConnection() {
        setFragmentState(VPN_CONNECTING, "Checking Network...");
        stopConnection();
        if (NetworkUtils.isNetworkConnected(requireContext())) {
            Intent intent = VpnService.prepare(requireContext());
            if (intent != null) {
                activityResultLauncher.launch(intent);
            } else {
                startConnection();
            }
        } else {
            Toast.makeText(requireContext(), "no internet access", Toast.LENGTH_SHORT).show();
            setFragmentState(VPN_DISCONNECTED, "No Internet");
        }
    }

    /**
     * Builds the list of package names kept out of the tunnel from local preferences plus
     * BlockedAppsUtils.REMOTE_BLOCKED_APPS, then starts the core with the selected server's title
     * and its base64-decoded config. A failure while reading the blocked apps is only logged and
     * the connection goes ahead with what was collected. A failure reading the server JSON or
     * starting the core resets the screen to "Server Error".
     */
    private void startConnection() {
        try {
            SharedPreferences sharedPreferences = requireContext().getSharedPreferences("blockedAppList", Context.MODE_PRIVATE);
            ArrayList<String> finalBlockedAppsPackageName = new ArrayList<>();
            try {
                Map<String, ?> savedBlockedApps = sharedPreferences.getAll();
                // Saved entries are looked up by the keys "0", "1", … up to the entry count minus
                // one, not by iterating the map, so saved order decides list order.
                for (int i = 0; i < savedBlockedApps.size(); i++) {
                    finalBlockedAppsPackageName.add(String.valueOf(savedBlockedApps.get(String.valueOf(i))));
                }
                finalBlockedAppsPackageName.addAll(BlockedAppsUtils.REMOTE_BLOCKED_APPS);
            } catch (Exception e) {
                Log.e("Blocked_Apps_Exception", e.toString());
            }
            //connection server config
            String serverConfig = CryptoUtils.Base64Decode(ServersUtils.SELECTED_SERVER.getString("vpn_server_config"));
            // The application context is passed so the service does not hold on to this fragment's
            // activity.
            V2rayController.StartV2ray(requireContext().getApplicationContext(), ServersUtils.SELECTED_SERVER.getString("vpn_server_en_title"), serverConfig, finalBlockedAppsPackageName);
        } catch (Exception ex) {
            Toast.makeText(requireContext(), "Internet or server error.", Toast.LENGTH_LONG).show();
            setFragmentState(VPN_DISCONNECTED, "Server Error");
        }
    }

    /**
     * Used both to cancel and to reset before a new start; the resulting DISCONNECTED broadcast is
     * what updates the UI.
     */
    private void stopConnection() {
        V2rayController.StopV2ray(requireContext().getApplicationContext());
    }

    /**
     * The selected server may have changed while another fragment was shown, so the labels are
     * refreshed on every resume.
     */
    @Override
    public void onResume() {
        updateServerInfo();
        super.onResume();
    }

    /**
     * isConnectionUnderTest keeps a second CONNECTED broadcast from starting a parallel delay
     * test. isConnectionTestFinished makes later broadcasts skip straight to the ad step. Both are
     * cleared only through setFragmentState's disconnected branch.
     */
    private boolean isConnectionUnderTest = false;
    private boolean isConnectionTestFinished = false;

    /**
     * With AUTO_SELECT_SERVER_ON_TIMEOUT off, the test is skipped and the after-connect ad runs on
     * the UI thread. With it on, the first call measures delay on the live tunnel: a result
     * containing "-1" stops the tunnel and moves to another server, and anything else, including a
     * null delay, goes on to the after-connect ad. Any exception stops the tunnel and shows a
     * toast.
     */
    private void testConnection() {
        try {
            if (ServersUtils.AUTO_SELECT_SERVER_ON_TIMEOUT) {
                // skip if a test is already running
                if (isConnectionUnderTest) {
                    return;
                }
                // The flag is set before the asynchronous delay call, so broadcasts that arrive
                // while it runs return at the guard above.
                if (!isConnectionTestFinished) {
                    isConnectionUnderTest = true;
                    setFragmentState(VPN_CONNECTING, "Testing Connection...");
                    // A cancel requested during the test ends it without acting on the result, and
                    // the flag marks it finished so it is not retried for this connection.
                    V2rayController.getConnectedV2rayServerDelay(requireContext(), delay -> {
                        //request to cancel
                        if (isStopConnectionRequested) {
                            isConnectionUnderTest = false;
                            isConnectionTestFinished = true;
                            return;
                        }
                        // Only a delay text containing "-1" counts as failed; any other result
                        // counts as reachable.
                        if (delay != null && delay.contains("-1")) {
                            stopConnection();
                            changeServerAndReconnect();
                        } else {
                            //load after connect steps ads
                            loadAfterConnectAds();
                        }
                        isConnectionUnderTest = false;
                        isConnectionTestFinished = true;
                    });
                } else {
                    loadAfterConnectAds();
                }
            } else {
                requireActivity().runOnUiThread(HomeFragment.this::loadAfterConnectAds);
            }
        } catch (Exception e) {
            requireActivity().runOnUiThread(() -> {
                Toast.makeText(requireContext(), "Could`nt check connection!", Toast.LENGTH_SHORT).show();
                stopConnection();
            });
        }
    }

    /**
     * ServersUtils.ChangeSelectedServer picks the next server. The labels are refreshed at once
     * and again after 200 ms. prepareConnection runs after 1200 ms, which gives the stop just
     * issued by testConnection time to take effect before the restart.
     */
    private void changeServerAndReconnect() {
        try {
            Toast.makeText(requireContext(), "Changing server...", Toast.LENGTH_LONG).show();
            setFragmentState(VPN_CONNECTING, "Changing Server..");
            //change server up here...
            ServersUtils.ChangeSelectedServer();
            updateServerInfo();
            new Handler().postDelayed(this::updateServerInfo, 200);
            new Handler().postDelayed(this::prepareConnection, 1200);
        } catch (Exception ex) {
            //stop connection due error
            stopConnection();
            Toast.makeText(requireContext(), "Internet or server error.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Each field is set in turn, so a missing key keeps whatever was set before it. The app icon
     * is set first, so it stays visible while the flag image loads or if loading fails. Signal "a"
     * maps to one bar, "b" to two, and any other value to three.
     */
    private void updateServerInfo() {
        try {
            tvServerName.setText(ServersUtils.SELECTED_SERVER.getString("vpn_server_en_title"));
            ivServerFlag.setImageResource(R.drawable.icon512); //default image
            Glide.with(requireActivity()).load(ServersUtils.SELECTED_SERVER.getString("vpn_server_flag")).into(ivServerFlag);
            switch (ServersUtils.SELECTED_SERVER.getString("vpn_server_signal")) {
                case "a":
                    signal.setImageResource(R.drawable.signal_1);
                    break;
                case "b":
                    signal.setImageResource(R.drawable.signal_2);
                    break;
                default:
                    signal.setImageResource(R.drawable.signal_3);
                    break;
            }
            tvServerIP.setText(ServersUtils.SELECTED_SERVER.getString("vpn_server_ip"));
        } catch (Exception ex) {
            // what was set before the failure stays shown
        }
    }

    /**
     * VPN_CONNECTION_STATE is written on the calling thread so click handlers see it at once; the
     * view changes are posted to the UI thread. This makes the method callable from the delay-test
     * thread. Each branch compares against LAST_VPN_CONNECTION_STATE so that one-time work runs
     * only on a real transition, while the per-call view updates run every time. If the fragment
     * is detached, requireActivity throws and the call is silently dropped.
     */
    private void setFragmentState(int state, String message) {
        VPN_CONNECTION_STATE = state;
        try {
            requireActivity().runOnUiThread(() -> {
                switch (state) {
                    case VPN_CONNECTED:
                        if (rotateAnimation != null) {
                            rotateAnimation.cancel();
                        }
                        // The button, label and timer are set on every connected call, because the
                        // after-connect ad step may call this more than once.
                        ConnectButton.setImageDrawable(getResources().getDrawable(R.drawable.btn_connected));
                        ivConnectionAnim.setVisibility(View.GONE);
                        ivConnectionAnim2.setVisibility(View.GONE);
                        tvConnectionToggle.setText(getResources().getString(R.string.Connected));
                        tvConnectionToggle.setTextColor(getResources().getColor(R.color.colorPrimary));
                        timer_layout.setVisibility(View.VISIBLE);
                        if (LAST_VPN_CONNECTION_STATE != VPN_CONNECTED) {
                            LAST_VPN_CONNECTION_STATE = VPN_CONNECTED;
                            //play connection map
                            mapview.setAnimation(R.raw.connected_map);
                            // The time dialog depends on which ad token was found at init. The
                            // boost token takes priority and gives mode 0; the time-reward token
                            // gives mode 1; with neither, no dialog is shown.
                            mapview.playAnimation();
                            //show time loading dialog
                            try {
                                if (rewardedInterstitialAdsToken != null) {
                                    new TimeLoadingDialog(requireActivity(), 0, () -> {
                                    });
                                } else if (timeInterstitialAdsToken != null) {
                                    new TimeLoadingDialog(requireActivity(), 1, () -> {
                                    });
                                }
                            } catch (Exception ex) {
                                Log.e("ConnectionTimeDialog", ex.toString());
                            }
                            //log vpn connected event
                            AppConfigs.logConnectionEvent("VPN_CONNECTED", "v2rayvpn.anyone.freevpn.proxy");
                        }
                        break;
                    case VPN_CONNECTING:
                        // Entering connecting starts the spinner animations and map, and resets
                        // CONNECTION_LIMITATION_TIME to the normal limit. Each new attempt
                        // therefore counts down from the normal limit, not from a limit left over
                        // from earlier.
                        if (LAST_VPN_CONNECTION_STATE != VPN_CONNECTING) {
                            LAST_VPN_CONNECTION_STATE = VPN_CONNECTING;
                            ivConnectionAnim.setVisibility(View.VISIBLE);
                            ivConnectionAnim2.setVisibility(View.VISIBLE);
                            //play connecting map
                            mapview.setAnimation(R.raw.connecting_map);
                            mapview.playAnimation();
                            //reset time limit
                            V2rayCoreManager.CONNECTION_LIMITATION_TIME = ServersUtils.NORMAL_CONNECTION_TIME_LIMIT;
                            tvConnectionToggle.setText(getResources().getString(R.string.PleaseWait));
                            tvConnectionToggle.setTextColor(getResources().getColor(R.color.white));
                        }
                        timer_layout.setVisibility(View.GONE);
                        ConnectButton.setImageDrawable(getResources().getDrawable(R.drawable.btn_connecting));
                        break;
                    case VPN_DISCONNECTED:
                        if (LAST_VPN_CONNECTION_STATE != VPN_DISCONNECTED) {
                            LAST_VPN_CONNECTION_STATE = VPN_DISCONNECTED;
                            // Clearing these two flags is what lets the next connection run the
                            // delay test and the after-connect ad again.
                            isAfterConnectAdsLoaded = false;
                            isConnectionTestFinished = false;
                        }
                        if (rotateAnimation != null) {
                            rotateAnimation.cancel();
                        }
                        tvConnectionToggle.setText(getResources().getString(R.string.disconnected));
                        tvConnectionToggle.setTextColor(getResources().getColor(R.color.white));
                        ConnectButton.setImageDrawable(getResources().getDrawable(R.drawable.btn_disconnect));
                        ivConnectionAnim.setVisibility(View.GONE);
                        ivConnectionAnim2.setVisibility(View.GONE);
                        //play disconnected map
                        mapview.setAnimation(R.raw.disconnected_map);
                        timer_layout.setVisibility(View.GONE);
                        tv_connect_time_hour.setText(String.format("%02d", 0));
                        tv_connect_time_min.setText(String.format("%02d", 0));
                        tv_connect_time_sec.setText(String.format("%02d", 0));
                        break;
                }
            });
        } catch (Exception ignored) {
        }
    }

    //after connect ads
    private boolean isAfterConnectAdsOnRun = false;
    /**
     * isAfterConnectAdsOnRun stops repeated CONNECTED broadcasts from requesting several ads while
     * one is loading or showing. isAfterConnectAdsLoaded lets later calls go straight to the
     * connected state.
     */
    private boolean isAfterConnectAdsLoaded = false;

    /**
     * The connected state is committed only after the ad has been shown and dismissed, or right
     * away if no ad is cached. Until then the screen stays in connecting, so the timer and
     * connected map wait for the ad.
     */
    private void loadAfterConnectAds() {
        if (isAfterConnectAdsLoaded) {
            setFragmentState(VPN_CONNECTED, "Connection Secure");
        } else if (!isAfterConnectAdsOnRun) {
            Log.e("loadAfterConnectAds", "step 1");
            isAfterConnectAdsOnRun = true;
            new AdmobInterstitialAds(requireContext(), requireActivity(), "main_after_connect", false, new AdmobInterstitialAds.InterstitialAdListener() {
                @Override
                public void onInterstitialAdLoaded(boolean isOnCache, InterstitialAd interstitialAd) {
                    if (isOnCache) {
                        interstitialAd.show(requireActivity());
                    } else {
                        isAfterConnectAdsOnRun = false;
                        isAfterConnectAdsLoaded = true;
                        setFragmentState(VPN_CONNECTED, "Connection Secure");
                    }
                }

                @Override
                public void onInterstitialAdShowDone() {
                    isAfterConnectAdsOnRun = false;
                    isAfterConnectAdsLoaded = true;
                    setFragmentState(VPN_CONNECTED, "Connection Secure");
                }
            });
        }
    }

    //before disconnect ads
    private void loadBeforeDisconnectAds() {
        // The progress dialog stays up until the ad callback arrives. The stop is then confirmed
        // through DisconnectDialog, whether or not an ad was shown.
        processDialog.show(2);
        new AdmobInterstitialAds(requireContext(), requireActivity(), "main_before_disconnect", false, new AdmobInterstitialAds.InterstitialAdListener() {
            @Override
            public void onInterstitialAdLoaded(boolean isOnCache, InterstitialAd interstitialAd) {
                processDialog.dismiss();
                if (isOnCache) {
                    interstitialAd.show(requireActivity());
                } else {
                    new DisconnectDialog(requireActivity(), () -> stopConnection());
                }
            }

            @Override
            public void onInterstitialAdShowDone() {
                processDialog.dismiss();
                new DisconnectDialog(requireActivity(), () -> stopConnection());
            }
        });
    }

    /**
     * This pairs with the registerReceiver call in initVariables; without it, the receiver would
     * keep updating views of a destroyed fragment.
     */
    @Override
    public void onDestroy() {
        requireActivity().unregisterReceiver(mainBroadcastReceiver);
        super.onDestroy();
    }
}
