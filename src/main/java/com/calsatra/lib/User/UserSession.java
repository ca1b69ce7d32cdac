/*
 * Serializable pair of a hash and a pass key fixed at construction, plus an integer result that
 * starts at 0 and changes only through setRes.
 */
package com.calsatra.lib.User;

import java.io.Serializable;

public class UserSession implements Serializable {

    private static final long serialVersionUID = -6650711864887723871L;

    private String mHash, mPassKey;
    private int mRes = 0;

    public UserSession (String hash, String passKey) {
        mHash = hash;
        mPassKey = passKey;
    }

    public String getHash() {
        return mHash;
    }

    public String getPassKey() {
        return mPassKey;
    }

    public void setRes(int res) {
        this.mRes = res;
    }

    public int getRes() {
        return mRes;
    }
}
