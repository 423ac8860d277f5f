// Stand-in for the maker's message protocol library: the report's event and encryption types.
package com.unicom.android.msg.protocol.constant;

public class Const {

    public enum EventType {
        PUSH_CLICK,
        PUSH_DISPLAY;

        public String getValue() {
            return name();
        }
    }

    public enum EncryptionType {
        RSA;

        public String getValue() {
            return name();
        }
    }
}
