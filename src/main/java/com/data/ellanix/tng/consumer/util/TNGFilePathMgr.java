/*
 * Stores file names under string keys in a private SharedPreferences file, through a singleton
 * built lazily by its holder class on the first getInstance, which needs RefSingleton initialised.
 * apply writes to disk asynchronously, but getFilePath sees the new value at once; an unknown key
 * returns null.
 */
package com.data.ellanix.tng.consumer.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.domain.sinodynamic.tng.consumer.interfacee.FilePathMgr;

public class TNGFilePathMgr implements FilePathMgr {
    private SharedPreferences prefs;
    private static final String prefName = "FILE_LOCATION";

    public static TNGFilePathMgr getInstance() {
        return PathMgrHolder.instance;
    }

    private TNGFilePathMgr() {
        prefs = RefSingleton.getInstance().getContext().getSharedPreferences(prefName, Context.MODE_PRIVATE);
    }

    @Override
    public void saveFilePath(String filePathKey, String fileName) {
        prefs.edit().putString(filePathKey, fileName).apply();
    }

    @Override
    public String getFilePath(String filePathKey) {
        return prefs.getString(filePathKey, null);
    }

    private static class PathMgrHolder {
        private static final TNGFilePathMgr instance = new TNGFilePathMgr();
    }
}
