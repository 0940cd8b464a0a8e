/*
 * Describes one menu entry: its key, title key, index path, parent, visibility and enabled flags,
 * a message per language, and the version keys it depends on. The class has only getters, and no
 * method here assigns the fields. MenuControlHelper reads versionDependent to decide whether the
 * entry's dependencies need a forced update.
 */
package com.domain.sinodynamic.tng.consumer.model.rerevamp.menu.control;

import java.util.List;

public class MenuControl {

    private String menuKey;
    private String indexPath;
    /**
     * MenuControlHelper walks this list key by key. If it is null, the helper loops throw
     * NullPointerException.
     */
    private List<String> versionDependent;
    /**
     * Both flags default to false, so an entry reads as hidden and disabled unless its fields are
     * assigned.
     */
    private boolean visible = false;
    private boolean enable = false;
    private String titleKey;
    /**
     * There are three separate message strings, one per language, rather than a LanguageValues.
     * Each getter returns its field unchanged, or null if it was never set.
     */
    private String msgEN;
    private String msgZhHK;
    private String msgZhCN;
    private String parent;

    public String getMenuKey() {
        return menuKey;
    }

    public String getTitleKey() {
        return titleKey;
    }

    public String getIndexPath() {
        return indexPath;
    }

    public List<String> getVersionDependent() {
        return versionDependent;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isEnable() {
        return enable;
    }

    public String getMsgEN() {
        return msgEN;
    }

    public String getMsgZhHK() {
        return msgZhHK;
    }

    public String getMsgZhCN() {
        return msgZhCN;
    }

    public String getParent() {
        return parent;
    }

    @Override
    public String toString() {
        return "MenuControl{" +
                "menuKey='" + menuKey + '\'' +
                ", indexPath='" + indexPath + '\'' +
                ", versionDependent=" + versionDependent +
                ", visible=" + visible +
                ", enable=" + enable +
                ", titleKey='" + titleKey + '\'' +
                ", msgEN='" + msgEN + '\'' +
                ", msgZhHK='" + msgZhHK + '\'' +
                ", msgZhCN='" + msgZhCN + '\'' +
                ", parent='" + parent + '\'' +
                '}';
    }
}
