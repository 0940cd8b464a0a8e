/*
 * Defines string constants that name a settings key and the columns of contact and chat message
 * records, grouped in nested static classes by domain so callers write, for example,
 * ElvavoDatabaseContract.Chat.Message.ROOM_ID. The outer class cannot be instantiated and holds no
 * logic, so it serves only as a namespace; changing a constant's value changes the name every user
 * of it refers to.
 */
package com.elvavo.database;

public class ElvavoDatabaseContract {

    /**
     * Private so the contract is never instantiated; only its static members are used.
     */
    private ElvavoDatabaseContract() {

    }

    public static class Setting {
        /**
         * Setting key in "Domain:Name" form, usable as the key of an ElvavoSettingStore.
         */
        public static final String KEY_USER_STATUS = "User:Status";
    }

    public static class Contact {

        public static class Elvavo {
            public static final String CONTACT_ID = "contactId";
            public static final String JID = "jid";
            public static final String PHONE = "phone";
            public static final String STATUS = "status";
            public static final String VERSION = "version";
            public static final String CARRIER = "carrier";
        }

        public static class Social {
        }

        public static class Native {
        }
    }

    public static class Chat {

        public static class Room {
        }

        public static class Message {
            /**
             * Each value is the column name spelled exactly as its camel-cased identifier, for
             * example ROOM_ID is "roomId".
             */
            public static final String ROOM_ID = "roomId";
            public static final String STATUS = "status";
            public static final String MESSAGE_ID = "messageId";
            public static final String ATTRIBUTE1 = "attribute1";
            public static final String ATTRIBUTE2 = "attribute2";
            public static final String ATTRIBUTE3 = "attribute3";
            public static final String SECTION_DATE = "sectionDate";
            public static final String SEQUENCE = "sequence";
            public static final String CONTENT = "content";
            public static final String TYPE = "type";
            public static final String PARTICIPANT = "participant";
            public static final String DATE = "date";
            public static final String DIRECTION = "direction";

        }

        public static class Participant {
        }
    }
}
