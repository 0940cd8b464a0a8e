/*
 * Application entry point. It configures global settings, caching, navigation, the API domain and
 * debugging in the first phase, then registers servant providers. Once the servant manager is
 * ready, it wires RPC components. The order matters here: AppBuildConfig is built first because
 * later steps read AppBuildConfig.getInstance(), and the servant pairs must include RPC_ENGINE
 * before onAfterServantMangerInited fetches it. MultiDex is installed in attachBaseContext, before
 * any of this runs.
 */
package com.ellanix.tng.consumer.application;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.multidex.MultiDex;
import android.webkit.WebView;

import com.crashlytics.android.Crashlytics;
import com.data.ellanix.tng.consumer.cache.HybridCache;
import com.data.ellanix.tng.consumer.cache.PermanentStorage;
import com.data.ellanix.tng.consumer.net.MyNDK;
import com.data.ellanix.tng.consumer.util.RefSingleton;
import com.domain.sinodynamic.tng.consumer.interfacee.Cache;
import com.domain.sinodynamic.tng.consumer.model.io.Pair;
import com.domain.sinodynamic.tng.consumer.other.AppBuildConfig;
import com.domain.sinodynamic.tng.consumer.provider.BaseProvider;
import com.domain.sinodynamic.tng.consumer.provider.CacheProvider;
import com.domain.sinodynamic.tng.consumer.provider.ObjectProducer;
import com.domain.sinodynamic.tng.consumer.servant.ServantKey;
import com.domain.sinodynamic.tng.consumer.servant.ServantManager;
import com.domain.sinodynamic.tng.consumer.servant.Servants;
import com.domain.sinodynamic.tng.consumer.util.Log;
import com.dradatro.libpciframework.PCIFramework;
import com.ellanix.tng.base.application.BaseApplication;
import com.ellanix.tng.base.m800.GreatNotificationMessageChannel;
import com.ellanix.tng.base.m800.MessengerManagerImpl;
import com.ellanix.tng.base.m800.MsgServants;
import com.ellanix.tng.base.m800.rpc.HandleCallComponent;
import com.ellanix.tng.base.m800.rpc.HandleGenerallyComponent;
import com.ellanix.tng.base.m800.rpc.HandleIMComponent;
import com.ellanix.tng.base.m800.rpc.RPCEngine;
import com.ellanix.tng.base.m800.rpc.RPCEngineImpl;
import com.ellanix.tng.base.m800.rpc.RPCServants;
import com.ellanix.tng.base.model.PrintActivityLifecycleCallbacks;
import com.ellanix.tng.base.navigation.NavigatorResProvider;
import com.ellanix.tng.base.navigation.provider.BaseNavigatorProvider;
import com.ellanix.tng.base.navigation.provider.ProviderWithArgSource;
import com.ellanix.tng.consumer.BuildConfig;
import com.ellanix.tng.consumer.R;
import com.ellanix.tng.consumer.navigation.Navigator;
import com.ellanix.tng.lib.friendlist.impl.FriendManager;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class TNGApplication extends BaseApplication {

    @Override
    public void onCreateFirstPhase() {
        // Copies the generated build values into AppBuildConfig so other modules can read them
        // without depending on this app's BuildConfig.
        AppBuildConfig.getBuilder().setDebug(BuildConfig.DEBUG).setTngDomain(BuildConfig.TNG_DOMAIN).
                setFlavorDomain(BuildConfig.FLAVOR_domain).setVersionName(BuildConfig.VERSION_NAME)
                .setPlatform(BuildConfig.PLATFORM)
                .build();
        Fabric.with(this, new Crashlytics());
        // The producer is passed to CacheProvider rather than called here, so this block runs
        // whenever CacheProvider calls produce.
        CacheProvider.getProvider().init(new ObjectProducer<Cache>() {
            @Override
            public Cache produce() {
                HybridCache instance = HybridCache.getInstance();
                // The flag defaults to true when absent. On the first run the preferences are
                // wiped and the flag is stored as false, so the wipe happens only while the flag
                // is missing or true.
                if(instance.getSharedPreferences("KEY_FIRST_TIME_INSTALL", true)) {
                    instance.clearSharedPreferences();
                    instance.setSharedPreferences("KEY_FIRST_TIME_INSTALL",false);
                }
                // The ABI type comes from the R.string.abi resource and is set on every produce.
                instance.setAbiType(getString(R.string.abi));
                return instance;
            }
        });

        // Gives RefSingleton the application context and a main-thread Handler, so later posts
        // from it run on the UI thread.
        RefSingleton.getInstance(getApplicationContext(), new Handler(Looper.getMainLooper()));

        //导航模块初始化所需资源
        BaseNavigatorProvider.<Navigator>getProvider().init(new ProviderWithArgSource<Navigator, NavigatorResProvider>() {
            @Override
            public Navigator demand(NavigatorResProvider resProvider) {
                return Navigator.getInstance(resProvider);
            }
        });
        // The domain must be set before the route decision and the domain log below.
        MyNDK.changeDomain(BuildConfig.TNG_DOMAIN);
        final String GZ_DEV = "GZ_DEV";
        final String GZ_DEV_FAST = "GZ_DEV_FAST";

        // The comparison is case-sensitive, unlike the equalsIgnoreCase check further down. With
        // TNG_DOMAIN "PRO", the "/tng" route is set.
        if (!GZ_DEV.equals(BuildConfig.TNG_DOMAIN) && !GZ_DEV_FAST.equals(BuildConfig.TNG_DOMAIN)) {
            MyNDK.setRoute("/tng");
        }
        Timber.d("API domain: %s", MyNDK.getDomain());

        //简要演示如何使用自定义Log
        Log.d("TNGApplication", "Log by custom Log");


        // Remote WebView debugging requires API 19 or later. With DEBUG false and domain "PRO",
        // this branch is skipped.
        if ((AppBuildConfig.getInstance().isDEBUG() || GZ_DEV_FAST.equalsIgnoreCase(BuildConfig.TNG_DOMAIN))
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Timber.d("setWebContentDebuggingEnabled");
            WebView.setWebContentsDebuggingEnabled(true);
        }

        registerActivityLifecycleCallbacks(new PrintActivityLifecycleCallbacks());
    }

    private void initTrackers() {
        PCIFramework.getInstance().setSaveFolder(PermanentStorage.getInstance().getPCIPhotoDir());
    }

    @Override
    public List<Pair<ServantKey, BaseProvider>> provideAllServantPair() {
        List<Pair<ServantKey, BaseProvider>> pairs = new ArrayList<>();
        pairs.add(new Pair<ServantKey, BaseProvider>(MsgServants.MESSENGER_MANAGER, MessengerManagerImpl.getServantProvider()));
        pairs.add(new Pair<ServantKey, BaseProvider>(RPCServants.RPC_ENGINE, RPCEngineImpl.getServantProvider()));
        pairs.add(new Pair<ServantKey, BaseProvider>(Servants.NOTIFICATION_MESSAGE_CHANNEL, GreatNotificationMessageChannel.getServantProvider()));
        pairs.add(new Pair<ServantKey, BaseProvider>(MsgServants.NOTIFICATION_PAYLOAD_STORE, MessengerManagerImpl.getServantProvider()));
        pairs.add(new Pair<ServantKey, BaseProvider>(Servants.FRIEND_MANAGER, FriendManager.getServantProvider()));
        pairs.add(new Pair<ServantKey, BaseProvider>(MsgServants.VERY_SIMPLE_MESSENGER, MessengerManagerImpl.getServantProvider()));
        return pairs;
    }

    @Override
    public void onAfterServantMangerInited(ServantManager servantManager) {
        // This depends on the RPC_ENGINE pair from provideAllServantPair. The three components are
        // added in this order.
        RPCEngine rpcEngine = servantManager.getServant(RPCServants.RPC_ENGINE);
        rpcEngine.addComponent(new HandleCallComponent());
        rpcEngine.addComponent(new HandleGenerallyComponent());
        rpcEngine.addComponent(new HandleIMComponent());
        // PCIFramework saves to the photo directory from PermanentStorage, which is set only after
        // the servants are ready.
        initTrackers();
    }

    private void initServants() {
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex is installed right after super.attachBaseContext, before code from secondary
        // dex files is loaded.
        MultiDex.install(this);
    }
}
