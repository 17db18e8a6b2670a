/*
 * Lets a fragment ask its activity to show the next screen over it.
 */
package com.fendavo.vpn.interfaces;

import androidx.fragment.app.Fragment;

public interface ChangeFragmentListener {
    void changeFragment(Fragment current, Fragment next, String tag, boolean clearBackStack);
}
