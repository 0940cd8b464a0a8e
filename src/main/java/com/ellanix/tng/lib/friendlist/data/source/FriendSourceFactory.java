/*
 * Uses holder classes so that getFactory returns one shared factory and generate returns one
 * shared FriendSource. Each is created lazily on first use, and class initialisation makes that
 * creation thread-safe.
 */
package com.ellanix.tng.lib.friendlist.data.source;

import com.data.ellanix.tng.consumer.source.factory.BaseFactory;
import com.ellanix.tng.lib.friendlist.domain.repository.FriendRepo;

public class FriendSourceFactory extends BaseFactory<FriendRepo, FriendSourceFactory
		.FriendSourceMode> {

	private FriendSourceFactory() {
	}

	public static FriendSourceFactory getFactory() {
		return FactoryHolder.factory;
	}

	@Override
	public FriendRepo generate( FriendSourceMode sourceMode ) {
		// The mode argument is ignored, so every call returns the same instance.
		return SourceHolder.source;
	}

	public enum FriendSourceMode {
		NORMAL
	}

	private static class FactoryHolder {
		private static FriendSourceFactory factory = new FriendSourceFactory();
	}

	private static class SourceHolder {
		private static FriendSource source = new FriendSource();
	}

}
