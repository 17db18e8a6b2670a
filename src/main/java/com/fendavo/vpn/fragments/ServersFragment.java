/*
 * Shows one row per entry of ServersUtils.SERVERS, and a tap on row i selects SERVERS[i], calls
 * the static listener and pops the back stack, returning to the hidden home screen.
 */
package com.fendavo.vpn.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fendavo.vpn.utils.ServersUtils;

import org.json.JSONObject;

import v2rayvpn.anyone.freevpn.proxy.R;

/**
 * Lists the servers. Picking one selects it, tells the home screen and returns to it.
 */
public class ServersFragment extends Fragment {
    /**
     * Static, so it outlives this fragment; it must be set before a row is tapped.
     */
    private static ChangeServerListener changeServerListener;

    public interface ChangeServerListener {
        void onServerChanged();
    }

    public static void setChangeServerListener(ChangeServerListener listener) {
        changeServerListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView serversList = (ListView) inflater.inflate(R.layout.fragment_servers, container, false);
        // The adapter wraps the SERVERS list itself, so row positions are list indexes.
        serversList.setAdapter(new ArrayAdapter<JSONObject>(requireContext(), android.R.layout.simple_list_item_1, ServersUtils.SERVERS) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView row = (TextView) super.getView(position, convertView, parent);
                JSONObject server = getItem(position);
                // "a" gives signal_1, "b" signal_2, and any other value, a missing key included
                // since optString then gives "", gives signal_3.
                String signal = server.optString("vpn_server_signal");
                // Title and IP on two lines; a missing key leaves an empty line.
                row.setText(server.optString("vpn_server_en_title") + "\n" + server.optString("vpn_server_ip"));
                row.setCompoundDrawablesWithIntrinsicBounds(0, 0, signal.equals("a") ? R.drawable.signal_1 : signal.equals("b") ? R.drawable.signal_2 : R.drawable.signal_3, 0);
                return row;
            }
        });
        serversList.setOnItemClickListener((parent, view, position, id) -> {
            // The new server is set before the listener runs, so the listener reads it; the pop
            // comes last and shows the home screen again.
            ServersUtils.SELECTED_SERVER = ServersUtils.SERVERS.get(position);
            changeServerListener.onServerChanged();
            getParentFragmentManager().popBackStack();
        });
        return serversList;
    }
}
