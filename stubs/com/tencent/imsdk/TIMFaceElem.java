// Stand-in for the Tencent IM SDK's face (emoji) element. The app reads it but never sends one.
package com.tencent.imsdk;

public class TIMFaceElem extends TIMElem {

    public byte[] getData() {
        return null;
    }

    @Override
    public TIMElemType getType() {
        return TIMElemType.Face;
    }
}
