/*
 * Maps chat member roles to integer codes and back.
 */
package com.elvavo.chat.room;

public enum ElvavoChatMemberRole {
    Member(0), Admin(1), Creator(2);

    private final int code;

    private ElvavoChatMemberRole(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Any unknown code falls back to Member instead of failing; for example, fromCode(5) returns
     * Member, the same as fromCode(0).
     */
    public static ElvavoChatMemberRole fromCode(int code) {
        switch (code) {
            case 0:
                return Member;
            case 1:
                return Admin;
            case 2:
                return Creator;
            default:
                return Member;
        }
    }
}
