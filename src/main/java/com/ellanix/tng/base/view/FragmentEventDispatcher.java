/*
 * Lets a host pass download-complete events on to a fragment.
 */
package com.ellanix.tng.base.view;

import com.ellanix.tng.base.events.DownloadComplete;

public interface FragmentEventDispatcher
{
	void   dispatchDownloadComplete(DownloadComplete downloadComplete);
}
