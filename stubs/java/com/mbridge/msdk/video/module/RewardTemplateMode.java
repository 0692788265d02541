/*
 * Stand-in for the ad SDK's reward template mode (video ad playback is an ad service and is not
 * rebuilt): it holds the template code that it was created with.
 */
package com.mbridge.msdk.video.module;

public class RewardTemplateMode {
   private final int templateCode;

   public RewardTemplateMode(int templateCode) {
      this.templateCode = templateCode;
   }

   public int getTemplateCode() {
      return this.templateCode;
   }
}
