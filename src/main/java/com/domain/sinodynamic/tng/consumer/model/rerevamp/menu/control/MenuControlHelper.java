/*
 * Static checks that link a MenuControl's versionDependent keys to VersionMgr and to a map of
 * download content. Each method walks the key list in order. The first two ask needForceUpdate for
 * each key, and the third looks each key up in the given map.
 */
package com.domain.sinodynamic.tng.consumer.model.rerevamp.menu.control;

import com.domain.sinodynamic.tng.consumer.interfacee.VersionMgr;
import com.domain.sinodynamic.tng.consumer.model.rerevamp.versioning.VersionableWithDownloadContent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MenuControlHelper {

    /**
     * Returns at the first key that needs a forced update, and an empty list gives true. For keys
     * [a, b] where only b needs one, two calls are made and the result is false.
     */
    public static boolean isAllVersionDependenciesMet(MenuControl menuControl, VersionMgr versionMgr) {
        for (String key : menuControl.getVersionDependent()) {
            if (versionMgr.needForceUpdate(key)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Unlike the check above, this visits every key. It returns the keys needing a forced update
     * in list order, or an empty list if none do.
     */
    public static List<String> getListOfDependencyKeyEligiableForForceUpdate(MenuControl menuControl, VersionMgr versionMgr) {
        List<String> keys = new ArrayList<>();
        List<String> dependencyKeys = menuControl.getVersionDependent();
        for (String key : dependencyKeys) {
            if (versionMgr.needForceUpdate(key)) {
                keys.add(key);
            }
        }
        return keys;
    }

    public static List<VersionableWithDownloadContent> findListOfDownloadContent(List<String> versionDependent, Map<String, VersionableWithDownloadContent> downloadContentMap) {
        List<VersionableWithDownloadContent> contents = new ArrayList<>();
        for (String key : versionDependent){
            // Map.get gives null for an absent key and that null is still added, so the result has
            // one entry per key, in the same order.
            contents.add(downloadContentMap.get(key));
        }
        return contents;
    }

}
