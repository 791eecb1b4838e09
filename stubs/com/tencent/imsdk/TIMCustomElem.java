// Stand-in for the Tencent IM SDK's custom element: app-defined bytes plus a readable description.
package com.tencent.imsdk;

public class TIMCustomElem extends TIMElem {

    private byte[] data;

    public void setData(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }

    /**
     * The description is the push text of the real service; nothing shows it here.
     */
    public void setDesc(String desc) {
    }

    @Override
    public TIMElemType getType() {
        return TIMElemType.Custom;
    }
}
