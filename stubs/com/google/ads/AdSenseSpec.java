// Stand-in for AdSense for Mobile Apps' AdSenseSpec (com.google.ads). The ad service is not
// rebuilt: the spec only holds what the app sets, for GoogleAdView to log.
package com.google.ads;

public class AdSenseSpec {

    private final String clientId;
    private String companyName;
    private String appName;
    private boolean adTestEnabled;

    public AdSenseSpec(String clientId) {
        this.clientId = clientId;
    }

    public AdSenseSpec setCompanyName(String companyName) {
        this.companyName = companyName;
        return this;
    }

    public AdSenseSpec setAppName(String appName) {
        this.appName = appName;
        return this;
    }

    public AdSenseSpec setAdTestEnabled(boolean adTestEnabled) {
        this.adTestEnabled = adTestEnabled;
        return this;
    }

    @Override
    public String toString() {
        return "client " + clientId + ", company " + companyName + ", app " + appName + ", test " + adTestEnabled;
    }
}
