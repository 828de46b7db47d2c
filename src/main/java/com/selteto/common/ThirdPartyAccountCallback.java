package com.selteto.common;

/**
 * Marker interface with no methods; implementers gain nothing the compiler checks.
 */
public interface ThirdPartyAccountCallback {
}
