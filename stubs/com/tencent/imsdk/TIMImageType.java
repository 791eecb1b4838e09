// Stand-in for the Tencent IM SDK's image size type.
package com.tencent.imsdk;

public enum TIMImageType {
    Thumb,
    Original
}
