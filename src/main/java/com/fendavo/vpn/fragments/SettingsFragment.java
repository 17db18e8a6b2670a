/*
 * Lists each launcher app once and checks the rows whose package is among the saved values. Every
 * tap clears the preferences and writes back the checked rows, so the saved set always matches the
 * list.
 */
package com.fendavo.vpn.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Collection;

import v2rayvpn.anyone.freevpn.proxy.R;

/**
 * Picks the apps that bypass the VPN. They are saved in "blockedAppList" under the keys "0" to
 * size-1, which HomeFragment's startConnection reads, and rewritten at once on every change.
 */
public class SettingsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView appsList = (ListView) inflater.inflate(R.layout.fragment_settings, container, false);
        PackageManager packageManager = requireContext().getPackageManager();
        SharedPreferences sharedPreferences = requireContext().getSharedPreferences("blockedAppList", Context.MODE_PRIVATE);
        ArrayList<String> packageNames = new ArrayList<>();
        ArrayList<CharSequence> labels = new ArrayList<>();
        // A package with several launcher activities is added once, and both lists grow together,
        // so row i, labels[i] and packageNames[i] match.
        for (ResolveInfo app : packageManager.queryIntentActivities(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)) {
            if (!packageNames.contains(app.activityInfo.packageName)) {
                packageNames.add(app.activityInfo.packageName);
                labels.add(app.loadLabel(packageManager));
            }
        }
        appsList.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_multiple_choice, labels));
        // Only the values are compared, so the numbering of the keys doesn't matter when reading.
        Collection<?> savedPackageNames = sharedPreferences.getAll().values();
        for (int i = 0; i < packageNames.size(); i++) {
            appsList.setItemChecked(i, savedPackageNames.contains(packageNames.get(i)));
        }
        appsList.setOnItemClickListener((parent, view, position, id) -> {
            // Clearing first renumbers the keys from "0" without gaps: checking first and second,
            // then unchecking first, leaves {"0": second}.
            SharedPreferences.Editor editor = sharedPreferences.edit().clear();
            int key = 0;
            for (int i = 0; i < packageNames.size(); i++) {
                if (appsList.isItemChecked(i)) {
                    editor.putString(String.valueOf(key++), packageNames.get(i));
                }
            }
            // commit writes synchronously, so the set is on disk before the click handler returns
            // and a connect right after reads it.
            editor.commit();
        });
        return appsList;
    }
}
