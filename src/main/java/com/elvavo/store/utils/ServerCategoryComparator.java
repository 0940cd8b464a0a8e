/*
 * Sorts server categories by ascending display value, then by identifier when displays tie and
 * both identifiers are non-null; null categories sort first.
 */
package com.elvavo.store.utils;

import com.elvavo.channel.packet.store.dto.ServerCategory;

import java.util.Comparator;

public class ServerCategoryComparator implements Comparator<ServerCategory> {
	@Override
	public int compare(ServerCategory lhs, ServerCategory rhs) {
		int compare = 0;
		if (lhs == null) {
			compare = rhs == null ? 0 : -1;
		} else {
			if (rhs == null) {
				// denotes lhs greater than rhs
				compare = 1;
			} else {
				compare = lhs.getDisplay() - rhs.getDisplay();
				// If either identifier is null, equal displays compare as equal.
				if (compare == 0 && lhs.getIdentifier() != null && rhs.getIdentifier() != null) {
					compare = lhs.getIdentifier().compareTo(rhs.getIdentifier());
				}
			}
		}
		return compare;
	}
}
