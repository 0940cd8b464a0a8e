/*
 * Lazily created, synchronized singleton factory whose generate ignores its string argument and
 * returns M800Source.getInstance().
 */
package com.data.ellanix.tng.consumer.source;

import com.data.ellanix.tng.consumer.source.factory.BaseFactory;
import com.domain.sinodynamic.tng.consumer.repository.M800Repo;

public class M800Factory extends BaseFactory<M800Repo, String> {

    private M800Factory() {
    }

    private static M800Factory instance;

    /**
     * synchronized serializes the first calls, so only one factory is ever assigned.
     */
    public static synchronized M800Factory getFactory() {
        if (instance == null) {
            instance = new M800Factory();
        }

        return instance;
    }

    @Override
    public M800Repo generate(String s) {
        return M800Source.getInstance();
    }
}
