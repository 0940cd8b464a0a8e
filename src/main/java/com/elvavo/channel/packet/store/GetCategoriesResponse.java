/*
 * Store response holding a list of ServerCategory under the "GetCategoriesResponse" type name. The
 * list starts empty, so getCategories returns non-null until setCategories runs; the setter keeps
 * the caller's list itself, so later changes by the caller show through.
 */
package com.elvavo.channel.packet.store;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.common.collect.Lists;
import com.elvavo.channel.packet.store.dto.ServerCategory;

import java.util.List;

import javax.annotation.Nonnull;

@JsonTypeName("GetCategoriesResponse")
public class GetCategoriesResponse extends StoreResponse {

    private static final long serialVersionUID = -8258732848523512366L;

    private List<ServerCategory> categories = Lists.newArrayList();

    @Nonnull
    public List<ServerCategory> getCategories() {
        return categories;
    }

    public void setCategories(@Nonnull List<ServerCategory> categories) {
        this.categories = categories;
    }

    @Override
    public String toString() {
        return "GetCategoriesResponse{" +
                "categories=" + categories +
                '}';
    }
}
