package com.quavaren.media.service;

/**
 * Handed to the media service through its binder, for the app's own session behaviour. Nothing
 * in the app calls any of its methods yet, so it declares none.
 */
public interface MediaSessionDelegate {
}
