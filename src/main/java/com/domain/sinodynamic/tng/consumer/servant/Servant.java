package com.domain.sinodynamic.tng.consumer.servant;

/**
 * Contract for objects handed out by ServantManager; each describes itself through ServantMeta.
 */
public interface Servant {
    /**
     * 这个要变成实例来做, 自己的一些属性, 比如是否单例这些
     *
     * @return
     */
    ServantMeta getServantMeta();
}
