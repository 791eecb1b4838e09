package com.lorrelio.sniper.model;

/**
 * One Instagram photo: the thumbnail and the standard-resolution URL.
 */
public class InsImageEntity {
    public String smallUrl;
    public String bigUrl;
}
