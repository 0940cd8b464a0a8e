/*
 * Adds answering, and rejecting with a message, to the CallController operations.
 */
package com.domain.sinodynamic.tng.consumer.model.m800;

public interface IncomingCallController extends CallController {

    public void answer() ;

    public void reject(String message);

}
