package com.elvavo.channel.packet.store;

import java.io.Serializable;

/**
 * Base class of the store replies; the caller names the concrete class, so a "@type" property in
 * the reply is ignored like any unknown one.
 */
public abstract class StoreResponse implements Serializable {

    private static final long serialVersionUID = 1L;
}
