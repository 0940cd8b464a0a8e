/*
 * Adapts an Android Bundle to BundleInterface by forwarding each call to the one Bundle passed in
 * at construction. The wrapper holds no copy, so writes made here and writes made directly on that
 * Bundle are seen by both sides, and getBundle returns that same object. Interface methods typed
 * with Object or Object[] cast to the concrete Android type before forwarding, so a wrong type
 * fails with ClassCastException. Methods for Size, SizeF and IBinder check the running API level
 * first and throw UnsupportedOperationException on devices below it.
 */
package com.data.ellanix.tng.consumer.model;

import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Size;
import android.util.SizeF;
import android.util.SparseArray;

import com.domain.sinodynamic.tng.consumer.interfacee.BundleInterface;

import java.io.Serializable;
import java.util.ArrayList;

public final class BundleWrapper implements BundleInterface {
    /**
     * Not final and package-private, so code in this package can swap the Bundle that every later
     * call forwards to.
     */
    Bundle bundle;

    public BundleWrapper(Bundle bundle) {
        this.bundle = bundle;
    }

    /**
     * Returns the wrapped Bundle itself, typed as Object; callers cast it back to Bundle.
     */
    @Override
    public Object getBundle() {
        return bundle;
    }

    /**
     * Set this before reading Parcelable or Serializable values of app classes, because the Bundle
     * uses this loader when it unparcels its contents.
     */
    @Override
    public void setClassLoader(ClassLoader loader) {
        bundle.setClassLoader(loader);
    }

    @Override
    public ClassLoader getClassLoader() {
        return bundle.getClassLoader();
    }

    /**
     * Yields the Bundle's own clone, not a new BundleWrapper, so callers get a Bundle typed as
     * Object and must wrap it again to use this interface.
     */
    @Override
    public Object clone() {
        return bundle.clone();
    }

    @Override
    public void clear() {
        bundle.clear();
    }

    @Override
    public void remove(String key) {
        bundle.remove(key);
    }

    /**
     * Extra overload outside BundleInterface. The parameter shadows the field, which is why the
     * target is written as this.bundle. Entries from the argument replace any values already
     * stored under the same keys.
     */
    public void putAll(Bundle bundle) {
        this.bundle.putAll(bundle);
    }

    @Override
    public boolean hasFileDescriptors() {
        return bundle.hasFileDescriptors();
    }

    @Override
    public void putByte(String key, byte value) {
        bundle.putByte(key, value);
    }

    @Override
    public void putChar(String key, char value) {
        bundle.putChar(key, value);
    }

    @Override
    public void putShort(String key, short value) {
        bundle.putShort(key, value);
    }

    @Override
    public void putFloat(String key, float value) {
        bundle.putFloat(key, value);
    }

    @Override
    public void putCharSequence(String key, CharSequence value) {
        bundle.putCharSequence(key, value);
    }

    /**
     * A value that is not Parcelable throws ClassCastException at the cast; null passes the cast
     * unchanged.
     */
    @Override
    public void putParcelable(String key, Object value) {
        bundle.putParcelable(key, (Parcelable) value);
    }

    /**
     * Size and SizeF were added in API 21 (LOLLIPOP), so below that level this throws rather than
     * reaching a method the device lacks.
     */
    @Override
    public void putSize(String key, Object value) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            bundle.putSize(key, (Size) value);
        } else {
            throw new UnsupportedOperationException("Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP");
        }
    }

    @Override
    public void putSizeF(String key, Object value) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            bundle.putSizeF(key, (SizeF) value);
        } else {
            throw new UnsupportedOperationException("Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP");
        }
    }

    /**
     * The cast checks the array's runtime type, so an Object[] that merely holds Parcelables still
     * fails. A caller whose argument is statically Parcelable[] gets the overload below instead,
     * since Java picks the most specific match at compile time.
     */
    @Override
    public void putParcelableArray(String key, Object[] value) {
        bundle.putParcelableArray(key, (Parcelable[]) value);
    }

    /**
     * The raw list is forwarded without checking its elements, so a non-Parcelable entry is not
     * caught here.
     */
    @Override
    public void putParcelableArrayList(String key, ArrayList value) {
        bundle.putParcelableArrayList(key, value);
    }

    public void putParcelableArray(String key, Parcelable[] value) {
        bundle.putParcelableArray(key, value);
    }

    /**
     * Only the SparseArray type is checked at runtime; the element type in the cast is unchecked.
     */
    @Override
    public void putSparseParcelableArray(String key, Object value) {
        bundle.putSparseParcelableArray(key, (SparseArray<? extends Parcelable>) value);
    }

    @Override
    public void putIntegerArrayList(String key, ArrayList<Integer> value) {
        bundle.putIntegerArrayList(key, value);
    }

    @Override
    public void putStringArrayList(String key, ArrayList<String> value) {
        bundle.putStringArrayList(key, value);
    }

    @Override
    public void putCharSequenceArrayList(String key, ArrayList<CharSequence> value) {
        bundle.putCharSequenceArrayList(key, value);
    }

    @Override
    public void putSerializable(String key, Serializable value) {
        bundle.putSerializable(key, value);
    }

    @Override
    public void putByteArray(String key, byte[] value) {
        bundle.putByteArray(key, value);
    }

    @Override
    public void putShortArray(String key, short[] value) {
        bundle.putShortArray(key, value);
    }

    @Override
    public void putCharArray(String key, char[] value) {
        bundle.putCharArray(key, value);
    }

    @Override
    public void putFloatArray(String key, float[] value) {
        bundle.putFloatArray(key, value);
    }

    @Override
    public void putCharSequenceArray(String key, CharSequence[] value) {
        bundle.putCharSequenceArray(key, value);
    }

    @Override
    public void putBundle(String key, Object value) {
        bundle.putBundle(key, (Bundle) value);
    }

    /**
     * putBinder and getBinder need API 18 (JELLY_BEAN_MR2); older devices get
     * UnsupportedOperationException.
     */
    @Override
    public void putBinder(String key, Object value) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            bundle.putBinder(key, (IBinder) value);
        } else {
            throw new UnsupportedOperationException("Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2");
        }
    }

    /**
     * Returns 0 when the key is absent or holds another type; the overload below returns a chosen
     * default instead.
     */
    @Override
    public byte getByte(String key) {
        return bundle.getByte(key);
    }

    /**
     * The Bundle returns a boxed Byte here, which passes straight through.
     */
    @Override
    public Byte getByte(String key, byte defaultValue) {
        return bundle.getByte(key, defaultValue);
    }

    @Override
    public char getChar(String key) {
        return bundle.getChar(key);
    }

    @Override
    public char getChar(String key, char defaultValue) {
        return bundle.getChar(key, defaultValue);
    }

    @Override
    public short getShort(String key) {
        return bundle.getShort(key);
    }

    @Override
    public short getShort(String key, short defaultValue) {
        return bundle.getShort(key, defaultValue);
    }

    @Override
    public float getFloat(String key) {
        return bundle.getFloat(key);
    }

    @Override
    public float getFloat(String key, float defaultValue) {
        return bundle.getFloat(key, defaultValue);
    }

    /**
     * Returns null when the key is absent; the overload below substitutes the given default.
     */
    @Override
    public CharSequence getCharSequence(String key) {
        return bundle.getCharSequence(key);
    }

    @Override
    public CharSequence getCharSequence(String key, CharSequence defaultValue) {
        return bundle.getCharSequence(key, defaultValue);
    }

    @Override
    public Size getSize(String key) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return bundle.getSize(key);
        } else {
            throw new UnsupportedOperationException("Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP");
        }
    }

    @Override
    public SizeF getSizeF(String key) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return bundle.getSizeF(key);
        } else {
            throw new UnsupportedOperationException("Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP");
        }
    }

    /**
     * Unlike getBundle(), this reads a nested Bundle stored under key and returns null if none is
     * there.
     */
    @Override
    public Bundle getBundle(String key) {
        return bundle.getBundle(key);
    }

    @Override
    public Object getParcelable(String key) {
        return bundle.getParcelable(key);
    }

    @Override
    public Parcelable[] getParcelableArray(String key) {
        return bundle.getParcelableArray(key);
    }

    @Override
    public ArrayList getParcelableArrayList(String key) {
        return bundle.getParcelableArrayList(key);
    }

    @Override
    public Object getSparseParcelableArray(String key) {
        return bundle.getSparseParcelableArray(key);
    }

    @Override
    public Serializable getSerializable(String key) {
        return bundle.getSerializable(key);
    }

    @Override
    public ArrayList<Integer> getIntegerArrayList(String key) {
        return bundle.getIntegerArrayList(key);
    }

    @Override
    public ArrayList<String> getStringArrayList(String key) {
        return bundle.getStringArrayList(key);
    }

    @Override
    public ArrayList<CharSequence> getCharSequenceArrayList(String key) {
        return bundle.getCharSequenceArrayList(key);
    }

    @Override
    public byte[] getByteArray(String key) {
        return bundle.getByteArray(key);
    }

    @Override
    public short[] getShortArray(String key) {
        return bundle.getShortArray(key);
    }

    @Override
    public char[] getCharArray(String key) {
        return bundle.getCharArray(key);
    }

    @Override
    public float[] getFloatArray(String key) {
        return bundle.getFloatArray(key);
    }

    @Override
    public CharSequence[] getCharSequenceArray(String key) {
        return bundle.getCharSequenceArray(key);
    }

    /**
     * Same API 18 guard as putBinder.
     */
    @Override
    public IBinder getBinder(String key) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return bundle.getBinder(key);
        } else {
            throw new UnsupportedOperationException("Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP");
        }
    }

    @Override
    public int describeContents() {
        return bundle.describeContents();
    }

    /**
     * dest is cast to Parcel, so any other object throws ClassCastException before anything is
     * written.
     */
    @Override
    public void writeToParcel(Object dest, int flags) {
        bundle.writeToParcel((Parcel) dest, flags);
    }

    @Override
    public void readFromParcel(Object src) {
        bundle.readFromParcel((Parcel) src);
    }

    /**
     * Chosen at compile time when the argument's static type is Parcel; it skips the cast and
     * otherwise acts like the Object version.
     */
    public void readFromParcel(Parcel src) {
        bundle.readFromParcel(src);
    }

    @Override
    public String toString() {
        return "BundleWrapper{" +
                "bundle=" + bundle +
                '}';
    }
}
