// Stand-in for the Tencent IM SDK's message element type.
package com.tencent.imsdk;

public enum TIMElemType {
    Text,
    Image,
    Face,
    Custom
}
