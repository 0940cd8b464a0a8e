package com.m800.msme.client;

import com.m800.msme.api.M800ClientConfiguration;
import com.m800.msme.jni.MSMEClientConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * M800ClientConfiguration over the native configuration object.
 */
public class ClientConfigurationImpl implements M800ClientConfiguration {
    private final MSMEClientConfiguration configuration;

    public ClientConfigurationImpl() {
        this(new MSMEClientConfiguration());
    }

    public ClientConfigurationImpl(MSMEClientConfiguration configuration) {
        this.configuration = configuration;
    }

    MSMEClientConfiguration getNativeConfiguration() {
        return configuration;
    }

    @Override
    public String getUserName() {
        return configuration.userName();
    }

    @Override
    public void setUserName(String userName) {
        configuration.setUserName(userName);
    }

    @Override
    public void setPassword(String password) {
        configuration.setPassword(password);
    }

    @Override
    public String getCarrier() {
        return configuration.carrier();
    }

    @Override
    public void setCarrier(String carrier) {
        configuration.setCarrier(carrier);
    }

    @Override
    public void setUserCallCode(String userCallCode) {
        configuration.setUserCallCode(userCallCode);
    }

    @Override
    public void setApplicationId(String applicationId) {
        configuration.setApplicationId(applicationId);
    }

    @Override
    public void setDeviceId(String deviceId) {
        configuration.setDeviceId(deviceId);
    }

    @Override
    public void setSSOToken(String ssoToken) {
        configuration.setSsoToken(ssoToken);
    }

    @Override
    public void setIceSettings(String iceSettings) {
        configuration.setIceSettings(iceSettings);
    }

    @Override
    public void setEnabledICE(boolean enabled) {
        configuration.setEnabledICE(enabled);
    }

    @Override
    public void setPacketLossThreshold(int threshold) {
        configuration.setPacketLossThreshold(threshold);
    }

    @Override
    public void setAudioProcessingFeatures(String features) {
        configuration.setAudioProcessingFeatures(features);
    }

    @Override
    public void setCertificatePath(String path) {
        configuration.setCertificatePath(path);
    }

    @Override
    public void setHoldTonePath(String path) {
        configuration.setHoldTonePath(path);
    }

    @Override
    public void setRingbackTonePath(String path) {
        configuration.setRingbackTonePath(path);
    }

    @Override
    public void setStoragePath(String path) {
        configuration.setStoragePath(path);
    }

    @Override
    public void setSdkVersion(String version) {
        configuration.setSdkVersion(version);
    }

    @Override
    public void setVideoEnabled(boolean enabled) {
        configuration.setVideoEnabled(enabled);
    }

    @Override
    public void addResource(M800ClientResource resource) {
        configuration.addResource(((ClientResourceWrapper) resource).getResource());
    }

    @Override
    public List<M800ClientResource> getResources() {
        List<M800ClientResource> resources = new ArrayList<M800ClientResource>();
        for (int i = 0; i < configuration.resourceCount(); i++) {
            resources.add(new ClientResourceWrapper(configuration.resource(i)));
        }
        return resources;
    }
}
