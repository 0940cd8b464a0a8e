// Part of the stand-in for the M800 messaging servers (can't be had): a Robolectric lifecycle plugin (registered in
// META-INF/services) that brings the servers up before each application is created, so MessengerConfigurations,
// read once when the app starts, finds its messenger.* properties pointing at them.
package com.ellanix.tng.stub.messaging;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

public class MessagingServersPlugin implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        try {
            MessagingServers.shared();
        } catch (Exception e) {
            // the app then finds no messaging servers; other tests are not concerned
            System.err.println("messaging servers stand-in not started: " + e);
        }
    }
}
