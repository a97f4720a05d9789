package com.tencent.wns.data;

import java.util.HashMap;
import java.util.Map;

/**
 * Short aliases for long commands, used when enabled and the server supports short commands
 * (flag 512 of its replies).
 */
public final class KeyAliasRegistry {
    private static final KeyAliasRegistry instance = new KeyAliasRegistry();
    public volatile boolean enabled = false;
    public volatile Map<String, String> aliases = new HashMap<String, String>();
    public volatile boolean shortCmdSupported = false;

    public static KeyAliasRegistry getInstance() {
        return instance;
    }
}
