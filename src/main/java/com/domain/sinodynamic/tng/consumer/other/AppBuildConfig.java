/*
 * Holds the app-wide build settings (debug flag, version name, platform and two domain strings) in
 * one shared instance that is published only through the nested builder. A caller gets a builder
 * from getBuilder, chains its setters, and calls build, which stores the config in the static
 * field that getInstance returns. Until build has run, getInstance returns null. The config's own
 * setters are private, so its values can change only through a builder holding that same object.
 */
package com.domain.sinodynamic.tng.consumer.other;

/***
 * This class defines some global variables
 */
public class AppBuildConfig {
    /**
     * Assigned only by AppBuildConfigBuilder.build, so any code calling getInstance must run after
     * a build.
     */
    private static AppBuildConfig instance;
    private boolean debug;
    private String versionName;
    private String platform;
    private String tngDomain;
    private String flavorDomain;

    public static synchronized AppBuildConfig getInstance() {
        return instance;
    }

    public static synchronized AppBuildConfigBuilder getBuilder() {
        return new AppBuildConfigBuilder();
    }

    private AppBuildConfig() {
    }

    public boolean isDEBUG() {
        return debug;
    }

    private AppBuildConfig setDebug(boolean debug) {
        this.debug = debug;
        return this;
    }

    public String getVersionName() {
        return versionName;
    }

    private AppBuildConfig setVersionName(String versionName) {
        this.versionName = versionName;
        return this;
    }

    public String getPlatform() {
        return platform;
    }

    private AppBuildConfig setPlatform(String platform) {
        this.platform = platform;
        return this;
    }

    public String getConsumerDirName() {
        // PRO in any letter case maps to the fixed directory name, and any other domain is
        // appended, e.g. UAT gives .TNG_REVAMP_UAT. A null tngDomain makes equalsIgnoreCase throw
        // NullPointerException, so setTngDomain must have been given a value.
        return tngDomain.equalsIgnoreCase("PRO") ? ".TNG_REVAMP" : ".TNG_REVAMP_" + tngDomain;
    }

    public String getTngDomain() {
        return tngDomain;
    }

    public String getFlavorDomain() {
        return flavorDomain;
    }

    private AppBuildConfig setTngDomain(String tngDomain) {
        this.tngDomain = tngDomain;
        return this;
    }

    private AppBuildConfig setFlavorDomain(String flavorDomain) {
        this.flavorDomain = flavorDomain;
        return this;
    }

    public static final class AppBuildConfigBuilder {
        private AppBuildConfig config;

        private AppBuildConfigBuilder() {
            config = new AppBuildConfig();
        }

        public AppBuildConfigBuilder setDebug(boolean debug) {
            config.setDebug(debug);
            return this;
        }

        public AppBuildConfigBuilder setVersionName(String versionName) {
            config.setVersionName(versionName);
            return this;
        }

        public AppBuildConfigBuilder setPlatform(String platform) {
            config.setPlatform(platform);
            return this;
        }

        public AppBuildConfigBuilder setTngDomain(String domain) {
            config.setTngDomain(domain);
            return this;
        }

        public AppBuildConfigBuilder setFlavorDomain(String flavorDomain) {
            config.setFlavorDomain(flavorDomain);
            return this;
        }

        /**
         * Each builder wraps the one config made in its constructor. A second build, from this
         * builder or another, replaces the shared instance, and later setter calls on this builder
         * still change the published object.
         */
        public synchronized AppBuildConfig build() {
            instance = this.config;
            return instance;
        }
    }
}
