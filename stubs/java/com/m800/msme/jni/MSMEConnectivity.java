// Stand-in for the SWIG-generated class of the same name in libmsmeVie (M800 MSME call engine, native, not available):
// the RTP connectivity check. It sends UDP probes to remoteIp:port and counts the datagrams that come back
// (a peer that echoes them, as an RTP relay does) until timeout, then reports on the engine thread.
package com.m800.msme.jni;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

public class MSMEConnectivity {
  public static void checkRTPConnectivity(final String localIp, final String remoteIp, final int port,
      final long initialDelay, final long interval, final long timeout, final MSMEConnectivityFeedback feedback) {
    MSMEClient.ENGINE.execute(new Runnable() {
      public void run() {
        long sent = 0, received = 0;
        String error = "";
        DatagramSocket socket = null;
        try {
          socket = new DatagramSocket();
          InetAddress address = InetAddress.getByName(remoteIp);
          Thread.sleep(Math.max(0, initialDelay));
          long end = System.currentTimeMillis() + timeout;
          byte[] buffer = new byte[172];
          while (System.currentTimeMillis() < end) {
            socket.send(new DatagramPacket(buffer, buffer.length, address, port));
            sent++;
            socket.setSoTimeout((int) Math.max(1, Math.min(interval, end - System.currentTimeMillis())));
            try {
              socket.receive(new DatagramPacket(new byte[1500], 1500));
              received++;
            } catch (SocketTimeoutException e) {
              // no echo within the interval
            }
          }
        } catch (Exception e) {
          error = String.valueOf(e.getMessage());
        } finally {
          if (socket != null) socket.close();
        }
        if (feedback != null) feedback.onFeedback(received > 0, sent, received, error);
      }
    });
  }
}
