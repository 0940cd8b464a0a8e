package com.domain.sinodynamic.tng.consumer.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Media file paths kept in the object cache under ObjKeys.KEY_MEDIAS.
 */
public class Medias {
    private final List<String> paths = new ArrayList<>();

    public List<String> getPaths() {
        return paths;
    }
}
