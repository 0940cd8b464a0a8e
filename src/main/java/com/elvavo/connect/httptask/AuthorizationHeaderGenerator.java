/*
 * Produces Authorization header values, either from a carrier alias and device id or from
 * application and developer keys with an optional body digest and content type.
 */
package com.elvavo.connect.httptask;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface AuthorizationHeaderGenerator {
    String generate(@Nonnull String carrierAlias, @Nonnull String deviceUid, @Nonnull String date, @Nonnull String nonce);

    String generate(@Nonnull String applicationKey, @Nonnull String developerKey, @Nonnull String deviceUid,
                    @Nullable String md5Value, @Nullable String contentType, @Nonnull String date, @Nonnull String nonce);
}
