package com.m800.msme.api;

import java.util.List;

/**
 * What the client registers with: credentials, carrier, the SBC resources and the media settings.
 */
public interface M800ClientConfiguration {

    /**
     * One server the client may use (SBC host, port, type, protocol, priority).
     */
    abstract class M800ClientResource {
        public abstract String getHost();

        public abstract void setHost(String host);

        public abstract int getPort();

        public abstract void setPort(int port);

        public abstract String getType();

        public abstract void setType(String type);

        public abstract String getProtocol();

        public abstract void setProtocol(String protocol);

        public abstract String getPriority();

        public abstract void setPriority(String priority);
    }

    String getUserName();

    void setUserName(String userName);

    void setPassword(String password);

    String getCarrier();

    void setCarrier(String carrier);

    void setUserCallCode(String userCallCode);

    void setApplicationId(String applicationId);

    void setDeviceId(String deviceId);

    void setSSOToken(String ssoToken);

    void setIceSettings(String iceSettings);

    void setEnabledICE(boolean enabled);

    void setPacketLossThreshold(int threshold);

    void setAudioProcessingFeatures(String features);

    void setCertificatePath(String path);

    void setHoldTonePath(String path);

    void setRingbackTonePath(String path);

    void setStoragePath(String path);

    void setSdkVersion(String version);

    void setVideoEnabled(boolean enabled);

    void addResource(M800ClientResource resource);

    List<M800ClientResource> getResources();
}
