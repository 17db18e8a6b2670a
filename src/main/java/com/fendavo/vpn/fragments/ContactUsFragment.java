/*
 * Inflates the form and, on send, refuses blank text with a toast; otherwise it builds a mailto
 * ACTION_SENDTO intent with the app name as subject. A missing "contact_email" or no app for the
 * intent ends in a toast and a logged error.
 */
package com.fendavo.vpn.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.fendavo.vpn.network.NetworkUtils;
import com.fendavo.vpn.utils.AppConfigs;

import v2rayvpn.anyone.freevpn.proxy.R;

/**
 * Hands the user's message to their mail app, addressed to the app data's contact address.
 */
public class ContactUsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contact_us, container, false);
        EditText message = view.findViewById(R.id.fcu_et_message);
        view.findViewById(R.id.fcu_btn_send).setOnClickListener(v -> {
            // Whitespace-only text counts as empty, yet the text sent below is not trimmed.
            if (message.getText().toString().trim().isEmpty()) {
                Toast.makeText(requireContext(), "Please write your message.", Toast.LENGTH_SHORT).show();
                return;
            }
            try {
                // getString throws when the key is absent, and startActivity throws when no app
                // handles mailto; both land in the catch below.
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + AppConfigs.APP_DATA.getString("contact_email")));
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                intent.putExtra(Intent.EXTRA_TEXT, message.getText().toString());
                startActivity(intent);
            } catch (Exception e) {
                // The user sees only the short message; the exception text goes to the log.
                NetworkUtils.showToastError(requireActivity(), "Can`t load at this moments.", e.toString());
            }
        });
        return view;
    }
}
