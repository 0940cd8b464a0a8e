/*
 * Holds one URI path segment's text together with a random UUID, so equal text at two positions,
 * as in "a/a", gives two distinct segments. It can travel through a Parcel or Bundle.
 * writeToParcel writes the text and then 16 UUID bytes via UuidUtils, and the Parcel constructor
 * reads them back in that order, so a parcelled copy equals its source.
 */
package com.ellanix.tng.base.navigation.omi;

import android.os.Parcel;
import android.os.Parcelable;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * A single segment of a uri path, identified by a random UUID.
 *
 * @see NavigationDirection
 */
public class PathSegment implements Parcelable {

    private UUID uuid;
    private String segment;

    public PathSegment(final String segment) {
        this.segment = segment;
        // Identity lives in the UUID: building new PathSegment("theme") twice gives two unequal
        // segments.
        uuid = UUID.randomUUID();
    }

    public PathSegment(Parcel in) {
        this.segment = in.readString();
        // The read order must mirror writeToParcel, text first and then the byte array, whose
        // length must be the 16 bytes written.
        byte[] buffer = new byte[16];
        in.readByteArray(buffer);
        this.uuid = UuidUtils.asUuid(buffer);
    }

    public UUID getUUID() {
        return uuid;
    }

    public String getSegment() {
        return segment;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(segment);
        dest.writeByteArray(UuidUtils.asBytes(uuid));
    }

    public static final Creator<PathSegment> CREATOR = new Creator<PathSegment>() {
        @Override
        public PathSegment createFromParcel(Parcel in) {
            return new PathSegment(in);
        }

        @Override
        public PathSegment[] newArray(int size) {
            return new PathSegment[size];
        }
    };

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof PathSegment) {
            PathSegment pathSegment = (PathSegment) obj;
            // Equality needs both the same UUID and the same text, where two null texts count as
            // equal.
            return uuid.equals(pathSegment.getUUID()) && (segment == null ? pathSegment.segment == null : segment.equals(pathSegment.segment));
        }
        return false;
    }

    @Override
    public String toString() {
        return "PathSegment{" +
                "mUUID=" + uuid +
                ", segment='" + segment + '\'' +
                '}';
    }

    public static class UuidUtils {

        public static UUID asUuid(final byte[] bytes) {
            ByteBuffer bb = ByteBuffer.wrap(bytes);
            // ByteBuffer is big-endian by default, so bytes 0 to 7 become the most significant
            // bits, mirroring asBytes.
            long firstLong = bb.getLong();
            long secondLong = bb.getLong();
            return new UUID(firstLong, secondLong);
        }

        public static byte[] asBytes(final UUID uuid) {
            // 16 bytes hold exactly the two longs of a UUID.
            ByteBuffer bb = ByteBuffer.wrap(new byte[16]);
            bb.putLong(uuid.getMostSignificantBits());
            bb.putLong(uuid.getLeastSignificantBits());
            return bb.array();
        }

    }

}
