/*
 * Handles a click in the video view by recording which kind of view was clicked as the trigger
 * source, then picking one of two video-view actions based on the reward template.
 */
package com.mbridge.msdk.video.module;

import android.view.View;
import android.widget.TextView;

import com.mbridge.msdk.widget.ClickHandler;

final class MBridgeVideoView$12$1 extends ClickHandler {
   final MBridgeVideoView$12 outer$0;

   MBridgeVideoView$12$1(MBridgeVideoView$12 outer) {
      this.outer$0 = outer;
   }

   @Override
   protected final void onClickView(View view) {
      // TextView clicks record source 1; any other view, including null, records source 2.
      if(view instanceof TextView) {
         this.outer$0.videoView.videoController.setTriggerClickSource(1);
      } else {
         this.outer$0.videoView.videoController.setTriggerClickSource(2);
      }

      // The null check guards getTemplateCode; only template code 902 takes the first branch.
      if(this.outer$0.videoView.videoController.getRewardTemplateMode() != null && this.outer$0.videoView.videoController.getRewardTemplateMode().getTemplateCode() == 902) {
         MBridgeVideoView.access$41200(this.outer$0.videoView);
      } else {
         MBridgeVideoView.access$41300(this.outer$0.videoView, "video_play_click");
      }

   }
}
