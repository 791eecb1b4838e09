// Stand-in for the Tencent IM SDK's profile gender.
package com.tencent.imsdk;

public enum TIMFriendGenderType {
    Male,
    Female
}
