/*
 * Holds one name and value pair, set once by the constructor.
 */
package com.fensafen.dcloud.sdk;

/**
 * 独自のヘッダー
 */
class CustomHeader {
    String name;
    String value;

    public CustomHeader(String keyIn, String valueIn) {
        name = keyIn;
        value = valueIn;
    }
}
