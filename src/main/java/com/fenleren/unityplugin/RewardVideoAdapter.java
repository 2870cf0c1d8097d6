/*
 * Callback set for reward video events; every method is void, so a dynamic proxy that returns null
 * can implement all of it.
 */
package com.fenleren.unityplugin;

/**
 * Unity's scripts hand in an implementation of this as a proxy; RewardVideoHandler passes each
 * reward video event on to it.
 */
public interface RewardVideoAdapter {
    void OnVideoOpened();

    void OnVideoClosed();

    void OnVideoLoadSuccess();

    void OnVideoStarted();

    void OnVideoLoadFailure();

    void OnVideoRewarded();

    void OnGetUid();
}
