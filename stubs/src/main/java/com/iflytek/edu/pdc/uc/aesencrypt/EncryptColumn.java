/*
 * STAND-IN for the outside UC encryption library's column enum, which can't be had here. Only the
 * member the agent names (MOBILE) is present; the agent matches enum names to column names.
 */
package com.iflytek.edu.pdc.uc.aesencrypt;

public enum EncryptColumn {
    MOBILE
}
