/*
 * Holds the store link that the share text ends with.
 */
package com.fendavo.vpn.dialogs;

public class UpdateDialog {
    public static final String UPDATE_LINK = "https://play.google.com/store/apps/details?id=v2rayvpn.anyone.freevpn.proxy";
}
