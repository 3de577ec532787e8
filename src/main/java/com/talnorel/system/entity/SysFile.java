/*
 * Carries the URL of a stored file; the merge response exposes it as url.
 */
package com.talnorel.system.entity;

/**
 * 文件信息
 *
 */
public class SysFile {

    /** 文件地址 */
    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
