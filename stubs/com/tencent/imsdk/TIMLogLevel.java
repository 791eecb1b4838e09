// Stand-in for the Tencent IM SDK's log level; the stand-in writes no log.
package com.tencent.imsdk;

public enum TIMLogLevel {
    DEBUG
}
