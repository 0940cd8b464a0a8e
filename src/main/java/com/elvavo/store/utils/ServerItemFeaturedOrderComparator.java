package com.elvavo.store.utils;

import com.elvavo.channel.packet.store.dto.ServerItem;

import java.util.Comparator;
import java.util.Map;

/**
 * Unlike the other comparators, nulls sort last. Items with a "featuredorder" attribute come
 * first, in ascending numeric order.
 */
public class ServerItemFeaturedOrderComparator implements Comparator<ServerItem> {
	
	private static final String FEATURED_ORDER_KEY = "featuredorder";
	
	@Override
	public int compare(ServerItem lhs, ServerItem rhs) {
		int compare = 0;
		if (rhs == null) {
			compare = (lhs == null ? 0 : 1);
		} else {
			if (lhs == null) {
				// denotes lhs less than rhs
				compare = -1;
			} else {
				Map<String, String> rhsAttributes = rhs.getAttributes();
				Map<String, String> lhsAttributes = lhs.getAttributes();
				
				String rhsValue = null;
				String lhsValue = null;
				
				// An item with no attribute map has no featured order value.
				if (rhsAttributes != null) {
					rhsValue = rhsAttributes.get(FEATURED_ORDER_KEY);
				}
				if (lhsAttributes != null) {
					lhsValue = lhsAttributes.get(FEATURED_ORDER_KEY);
				}
					
				
				if(lhsValue == null){
					//rhs not empty, rhs before lhs
					compare = (rhsValue == null ? 0 : 1);
				}else{
					if(rhsValue == null){
						//lhs is less than rhs
						compare = -1;
					}else{
						int lhsOrder = Integer.valueOf(lhsValue);
						int rhsOrder = Integer.valueOf(rhsValue);
						compare = lhsOrder - rhsOrder;	
					}
				}
			}
		}
		return compare;
	}	
}
