package com.elvavo.asset.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.elvavo.database.DBModule;
import com.elvavo.database.ElvavoDB;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.database.M800DBModuleManager;
import com.elvavo.database.M800SDKCoreModule;
import com.elvavo.management.messages.dto.MUMSInstanceAllocation;
import com.elvavo.utils.ElvavoServiceExecutor;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ElvavoAssetDataManagerTest {

    @Test
    public void downloadStartedWithoutAListenerIsLoading() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        M800DBModuleManager modules = new M800DBModuleManager(new DBModule());
        modules.addModule(new M800SDKCoreModule());
        modules.initialize();
        ElvavoDB.reInitiate(app, modules);
        ElvavoServiceExecutor.initiateSharedExecutor(app);

        final CountDownLatch requested = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        HttpServer fileServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        fileServer.createContext("/", exchange -> {
            requested.countDown();
            try {
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        fileServer.start();
        try {
            MUMSInstanceAllocation fs = new MUMSInstanceAllocation();
            fs.setType(MUMSInstanceAllocation.Type.FS.getName());
            fs.setHost("127.0.0.1");
            fs.setPort(String.valueOf(fileServer.getAddress().getPort()));
            fs.setProtocol("http");
            ElvavoDatabase.System.setAllocations(Collections.singletonList(fs), false);

            ElvavoAssetDataManager manager = new ElvavoAssetDataManager();
            assertFalse(manager.getAssetDataPath("cat", "a1", app.getFilesDir(), null, false));
            assertTrue(requested.await(10, TimeUnit.SECONDS));
            assertTrue(manager.isAssetLoading("cat", "a1"));
        } finally {
            release.countDown();
            fileServer.stop(0);
            ElvavoDB.getDB().close();
        }
    }
}
