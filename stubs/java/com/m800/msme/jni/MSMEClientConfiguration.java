// Stand-in for the SWIG-generated class of the same name in libmsmeVie (M800 MSME call engine, native, not available):
// the client configuration: credentials, carrier, SBC resources, ICE and media settings.
package com.m800.msme.jni;

import java.util.ArrayList;
import java.util.List;

public class MSMEClientConfiguration {
  private String userName = "";
  private String password = "";
  private String carrier = "";
  private String userCallCode = "";
  private String applicationId = "";
  private String deviceId = "";
  private String ssoToken = "";
  private String iceSettings = "";
  private String audioProcessingFeatures = "";
  private String certificatePath = "";
  private String holdTonePath = "";
  private String ringbackTonePath = "";
  private String storagePath = "";
  private String sdkVersion = "";
  private int packetLossThreshold;
  private boolean enabledICE;
  private boolean videoEnabled;
  private final List<MSMEClientResource> resources = new ArrayList<MSMEClientResource>();

  public String userName() { return userName; }
  public void setUserName(String v) { userName = v; }
  public String password() { return password; }
  public void setPassword(String v) { password = v; }
  public String carrier() { return carrier; }
  public void setCarrier(String v) { carrier = v; }
  public String userCallCode() { return userCallCode; }
  public void setUserCallCode(String v) { userCallCode = v; }
  public String applicationId() { return applicationId; }
  public void setApplicationId(String v) { applicationId = v; }
  public String deviceId() { return deviceId; }
  public void setDeviceId(String v) { deviceId = v; }
  public String ssoToken() { return ssoToken; }
  public void setSsoToken(String v) { ssoToken = v; }
  public String iceSettings() { return iceSettings; }
  public void setIceSettings(String v) { iceSettings = v; }
  public String audioProcessingFeatures() { return audioProcessingFeatures; }
  public void setAudioProcessingFeatures(String v) { audioProcessingFeatures = v; }
  public String certificatePath() { return certificatePath; }
  public void setCertificatePath(String v) { certificatePath = v; }
  public String holdTonePath() { return holdTonePath; }
  public void setHoldTonePath(String v) { holdTonePath = v; }
  public String ringbackTonePath() { return ringbackTonePath; }
  public void setRingbackTonePath(String v) { ringbackTonePath = v; }
  public String storagePath() { return storagePath; }
  public void setStoragePath(String v) { storagePath = v; }
  public String sdkVersion() { return sdkVersion; }
  public void setSdkVersion(String v) { sdkVersion = v; }
  public int packetLossThreshold() { return packetLossThreshold; }
  public void setPacketLossThreshold(int v) { packetLossThreshold = v; }
  public boolean enabledICE() { return enabledICE; }
  public void setEnabledICE(boolean v) { enabledICE = v; }
  public boolean videoEnabled() { return videoEnabled; }
  public void setVideoEnabled(boolean v) { videoEnabled = v; }
  public long resourceCount() { return resources.size(); }
  public MSMEClientResource resource(int i) { return resources.get(i); }
  public void addResource(MSMEClientResource resource) { resources.add(resource); }
  public void clearResources() { resources.clear(); }
}
