/*
 * Returns IMMessage streams for the head page and for earlier pages, each given a state string.
 */
package com.ellanix.tng.consumer.view.modern.rxchat;

import com.domain.sinodynamic.tng.consumer.model.im.IMMessage;

import rx.Observable;

public interface ChatRefresher {
    Observable<IMMessage> getHeadPage(String state);

    Observable<IMMessage> getPreviousPage(String state);


}
