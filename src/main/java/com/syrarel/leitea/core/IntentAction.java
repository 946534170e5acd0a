/*
 * Gathers the broadcast action strings for signing in elsewhere, user updates, app update checks
 * and network connect or disconnect as shared constants.
 */
package com.syrarel.leitea.core;

public class IntentAction {
    public static final String LOGIN_WITH_OTHER_WHERE = "com.syrarel.intent.loginwithotherwhere";
    public static final String UPDATE_USER = "com.syrarel.intent.updateuser";
    public static final String APP_UPDATE = "com.syrarel.intent.app.checkupdate";
    public static final String NETWORK_CONNECTED = "com.syrarel.intent.network.connected";
    public static final String NETWORK_DISCONNECTED = "com.syrarel.intent.network.disconnected";
}
