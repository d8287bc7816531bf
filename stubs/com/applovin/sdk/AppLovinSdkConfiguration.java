// Stand-in for AppLovin's SDK configuration, as handed to the initialisation listener.
package com.applovin.sdk;

public interface AppLovinSdkConfiguration {
    String getCountryCode();
}
