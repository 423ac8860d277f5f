// Stand-in for the maker's message protocol library: random session ids (32 hex characters).
package com.unicom.android.msg.protocol.utils;

import java.util.UUID;

public class SessionTool {

    public static String createSessionId() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
