package com.elvavo.management.messages;

import java.io.Serializable;

/**
 * Base class of the replies read with ElvavoResponse.getElvavoResponse(Class). The concrete class
 * is chosen by the caller, so a "@type" property in the reply is ignored like any unknown one.
 */
public abstract class MUSSResponse implements Serializable {

	private static final long serialVersionUID = 1L;
}
