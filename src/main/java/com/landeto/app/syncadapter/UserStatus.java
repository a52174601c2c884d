/*
 * Immutable value that pairs a phone number with a status text and an online state, all fixed by
 * the constructor and only read afterwards.
 */
package com.landeto.app.syncadapter;

/**
 * Holds current online status of Zaldatia user.
 */
public class UserStatus {
        /**
         * NOT_ZALDATIA_USER marks numbers not registered with Zaldatia, separate from offline.
         */
        public enum OnlineStatus {
            ONLINE, OFFLINE, NOT_ZALDATIA_USER
        }

        private final String phoneNumber;
        private final String statusString;
        private final OnlineStatus onlineStatus;

        /**
         * No argument is checked, so any field may hold null.
         */
        public UserStatus(String phoneNumber, String statusString, OnlineStatus onlineStatus) {
            this.phoneNumber = phoneNumber;
            this.statusString = statusString;
            this.onlineStatus = onlineStatus;
        }

        public String getPhoneNumber() {
            return phoneNumber;
        }

        public String getStatusString() {
            return statusString;
        }

        public OnlineStatus getOnlineStatus() {
            return onlineStatus;
        }
    }
