package com.fendavo.vpn.ads;

import com.fendavo.vpn.utils.AppConfigs;

import org.json.JSONObject;

public class AdsServicesWrapper {

    /**
     * The app data's ad token of a placement (it holds the ad unit id), or null when it has none.
     * isRewarded is false at every call and not read.
     */
    public static JSONObject getToken(String name, boolean isRewarded) {
        JSONObject tokens = AppConfigs.APP_DATA.optJSONObject("ads_tokens");
        return tokens == null ? null : tokens.optJSONObject(name);
    }
}
