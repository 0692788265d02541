/*
 * Stand-in for the ad SDK's holder of the video view that MBridgeVideoView$12$1 reads; part of the
 * MBridgeVideoView stand-in (video ad playback is an ad service and is not rebuilt).
 */
package com.mbridge.msdk.video.module;

final class MBridgeVideoView$12 {
   final MBridgeVideoView videoView;

   MBridgeVideoView$12(MBridgeVideoView videoView) {
      this.videoView = videoView;
   }
}
