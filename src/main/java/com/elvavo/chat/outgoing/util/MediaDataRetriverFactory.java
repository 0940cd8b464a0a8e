/*
 * Creates a new MediaDataRetriver on each call.
 */
package com.elvavo.chat.outgoing.util;

import com.elvavo.chat.outgoing.file.MediaDataRetriver;

public class MediaDataRetriverFactory {

	public MediaDataRetriver createMediaDataRetriver() {
		return new MediaDataRetriver();
	}
}
