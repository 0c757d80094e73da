package com.zalnetra.ukulele.config;

/**
 * Store-specific settings. The system property "ukulele.versionCheckUrl" points the version check
 * at another server, such as the stand-in server on this machine.
 */
public class AppConfig {
	private final String market;

	public AppConfig(String market) {
		this.market = market;
	}

	public String getMarket() {
		return market;
	}

	public String getVersionCheckUrl() {
		return System.getProperty("ukulele.versionCheckUrl", "http://version.example/ukulele/version");
	}

	public String getShareUrl() {
		return "http://chords.example/ukulele";
	}
}
