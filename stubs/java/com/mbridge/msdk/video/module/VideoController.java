/*
 * Stand-in for the ad SDK's video controller (video ad playback is an ad service and is not
 * rebuilt): it keeps the last trigger click source and the reward template mode that a caller set.
 */
package com.mbridge.msdk.video.module;

public class VideoController {
   private int triggerClickSource;
   private RewardTemplateMode rewardTemplateMode;

   public void setTriggerClickSource(int triggerClickSource) {
      this.triggerClickSource = triggerClickSource;
   }

   public int getTriggerClickSource() {
      return this.triggerClickSource;
   }

   public void setRewardTemplateMode(RewardTemplateMode rewardTemplateMode) {
      this.rewardTemplateMode = rewardTemplateMode;
   }

   public RewardTemplateMode getRewardTemplateMode() {
      return this.rewardTemplateMode;
   }
}
