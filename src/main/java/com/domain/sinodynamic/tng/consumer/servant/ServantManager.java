/*
 * Process-wide registry that maps each ServantKey to a BaseProvider and asks that provider for a
 * Servant on request. Providers go in through addServant; init then adds any further pairs and
 * locks the registry, after which additions are rejected and getServant is allowed. A key
 * registered twice keeps the later provider and logs a debug message. getServant turns every
 * lookup failure except the not-initialised check into a null result.
 */
package com.domain.sinodynamic.tng.consumer.servant;

import com.domain.sinodynamic.tng.consumer.model.io.Pair;
import com.domain.sinodynamic.tng.consumer.provider.BaseProvider;
import com.domain.sinodynamic.tng.consumer.provider.ObjectProducer;
import com.domain.sinodynamic.tng.consumer.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * servant的生成器
 */
public class ServantManager {
    private static final String TAG = "ServantManager";
    /**
     * Set once by init; it allows adding only before and getting only after.
     */
    private AtomicBoolean inited = new AtomicBoolean(false);

    Map<ServantKey, BaseProvider> providers = new ConcurrentHashMap<>();

    private ServantManager() {
    }

    /**
     * Pairs are validated one by one, so a bad pair throws after the earlier pairs are already
     * stored and leaves the manager uninitialised. Calling it with no pairs still marks the
     * manager as initialised.
     */
    public void init(Pair<ServantKey, BaseProvider>... pairs) throws IllegalStateException {
        if (inited.get()) {
            throw new IllegalStateException("Don't init twice");
        }
        for (Pair<ServantKey, BaseProvider> pair : pairs) {
            validateKey(pair.first);
            validateProvider(pair.second);

            BaseProvider earlierProvider = providers.get(pair.first);
            if (earlierProvider != null) {
                Log.d(TAG, String.format("Multiple provider is inputted for %s", pair.first.getKey()));
            }
            // Validation has already run, so the ConcurrentHashMap never receives a null key or
            // value, which it would reject.
            providers.put(pair.first, pair.second);
        }
        inited.set(true);
    }


    /**
     *
     * 添加 ServantProvider, 并且检查是否已经有同样的 key.
     *
     * @param <S>
     * @param servantKey
     * @param servantProvider
     * @throws IllegalStateException
     */
    public <S extends Servant> void addServant(ServantKey<S> servantKey, BaseProvider<S, ObjectProducer<S>> servantProvider) throws IllegalStateException {
        if (inited.get()) {
            throw new IllegalStateException("Cannot add servant after init");
        }

        validateKey(servantKey);
        validateProvider(servantProvider);

        BaseProvider earlierProvider = providers.get(servantKey);
        if (earlierProvider != null) {
            Log.d(TAG, String.format("Multiple provider is inputted for %s", servantKey.getKey()));
        }
        providers.put(servantKey, servantProvider);
    }


    /**
     * 泛型的第一重，管界定范围
     * key, provider 应该是要有一个映射关系的，不然就没有意义。
     * <p>
     * provider 是泛型的第一重，表示什么样的范围
     * Servant 是泛型的第二重，表示泛型产出来的结果
     *
     * @param servantKey 这里必须是泛型, 因为 put 和 get 的时候要一致
     * @param <S>        bound of Servant
     * @return servant with Servant bound in generics
     * @throws IllegalStateException
     */
    public <S extends Servant> S getServant(ServantKey<S> servantKey) throws IllegalStateException {
        // Throws outside the try, so callers see this IllegalStateException rather than a null.
        ensureInited();
        S servant = null;
        try {
            // 这一步可能会导致 NPE
            final BaseProvider<S, ObjectProducer<S>> servantBaseProvider = providers.get(servantKey);
            // A key with no provider makes this line throw NullPointerException, which the catch
            // below turns into a null return, as it does for a provider that yields null.
            servant = servantBaseProvider.generate();
            if (servant == null) {
                throw new IllegalStateException("NoServantCanBeFound");
            }
        } catch (Exception e) {
            e.printStackTrace();
            servant = null;
        }
        return servant;
    }

    private void validateProvider(BaseProvider servantProvider) {
        if (servantProvider == null) {
            throw new IllegalStateException("BaseProvider is null");
        }
        // Providers must be initialised before they are registered.
        if (!servantProvider.hasInited()) {
            throw new IllegalStateException(String.format("Provider %s is not inited", servantProvider));
        }
    }

    private void validateKey(ServantKey servantKey) {
        if (servantKey == null) {
            throw new IllegalStateException(String.format("Servant Key is null"));
        }
    }

    public boolean hasInited() {
        return inited.get();
    }

    private void ensureInited() {
        if (!inited.get()) {
            throw new IllegalStateException("Not Inited");
        }
    }


    // 静态内部类持有单例
    private static final class ServantManagerHolder {
        private static final ServantManager instance = new ServantManager();
    }

    public static ServantManager getManager() {
        return ServantManagerHolder.instance;
    }

}
