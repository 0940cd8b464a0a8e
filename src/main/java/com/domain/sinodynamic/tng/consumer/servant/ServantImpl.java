/*
 * Abstract base that adds nothing, so concrete subclasses implement getServantMeta themselves.
 */
package com.domain.sinodynamic.tng.consumer.servant;

public abstract class ServantImpl implements Servant {

}
