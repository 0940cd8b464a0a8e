/*
 * Abstract IntentService base whose constructor only forwards the worker-thread name.
 */
package com.ellanix.tng.base.m800.services;

import android.app.IntentService;

public abstract class BaseGCMIntentService extends IntentService {

	public BaseGCMIntentService(String name) {
		super(name);
	}
}
