/*
 * Single-method contract that returns the implementer's uncommitted Uri.
 */
package com.ellanix.tng.base.view;

import android.net.Uri;

public interface UncommittedUriHolder
{
	Uri getUncommittedUri();
}
