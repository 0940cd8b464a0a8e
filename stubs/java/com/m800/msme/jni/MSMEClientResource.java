// Stand-in for the SWIG-generated class of the same name in libmsmeVie (M800 MSME call engine, native, not available):
// a server resource (SBC host, port, type, protocol, priority) of the client configuration.
package com.m800.msme.jni;

public class MSMEClientResource {
  private String host = "";
  private int port;
  private String type = "";
  private String protocol = "";
  private String priority = "";

  public static MSMEClientResource createResource(StringMap values) {
    MSMEClientResource resource = new MSMEClientResource();
    if (values != null) {
      if (values.has_key("host")) resource.host = values.get("host");
      if (values.has_key("port")) resource.port = Integer.parseInt(values.get("port"));
      if (values.has_key("type")) resource.type = values.get("type");
      if (values.has_key("protocol")) resource.protocol = values.get("protocol");
      if (values.has_key("priority")) resource.priority = values.get("priority");
    }
    return resource;
  }

  public String host() { return host; }
  public void setHost(String host) { this.host = host; }
  public int port() { return port; }
  public void setPort(int port) { this.port = port; }
  public String type() { return type; }
  public void setType(String type) { this.type = type; }
  public String protocol() { return protocol; }
  public void setProtocol(String protocol) { this.protocol = protocol; }
  public String priority() { return priority; }
  public void setPriority(String priority) { this.priority = priority; }
}
