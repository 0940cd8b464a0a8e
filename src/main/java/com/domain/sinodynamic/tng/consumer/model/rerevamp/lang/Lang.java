/*
 * A fixed set of language keys created as static instances; the private constructor means no other
 * Lang can be built outside this class.
 */
package com.domain.sinodynamic.tng.consumer.model.rerevamp.lang;

public class Lang {

    public static Lang ZH_HK = new Lang("ZH_HK");
    public static Lang ZH_CN = new Lang("ZH_CN");
    public static Lang EN = new Lang("EN");

    private String name;

    private Lang(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "Lang{" +
                "name='" + name + '\'' +
                '}';
    }

    @Override
    public int hashCode() {
        // Hashes by name, but equals is inherited from Object, so two Lang values match as map
        // keys only when they are the same instance.
        return name != null ? name.hashCode() : super.hashCode();
    }

}
