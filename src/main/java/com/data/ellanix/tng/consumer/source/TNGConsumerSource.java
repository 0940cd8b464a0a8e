/*
 * Repository implementation that keeps only the application context of the context it is given,
 * and it declares no methods of its own.
 */
package com.data.ellanix.tng.consumer.source;

import android.content.Context;

import com.domain.sinodynamic.tng.consumer.repository.TNGConsumerRepo;

public class TNGConsumerSource extends BaseSource implements TNGConsumerRepo {

    private Context appContext;
    protected TNGConsumerSource(Context context) {
        this.appContext = context.getApplicationContext();
    }
}
