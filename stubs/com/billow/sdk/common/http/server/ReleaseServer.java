// Stand-in for the Billow ad SDK's release server address.
package com.billow.sdk.common.http.server;

public class ReleaseServer {

    public String getHost() {
        return "https://dsp-global.billowlink.com";
    }
}
