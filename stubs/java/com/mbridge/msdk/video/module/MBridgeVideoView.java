/*
 * Stand-in for the ad SDK's video view. Video ad playback is an ad service and is not rebuilt:
 * this view only holds two tap targets, a TextView and a plain view, wired to the project's
 * click handler MBridgeVideoView$12$1, and records what the handler asks of it.
 */
package com.mbridge.msdk.video.module;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class MBridgeVideoView extends FrameLayout {
   final VideoController videoController = new VideoController();
   private final TextView textTarget;
   private final View otherTarget;
   private final List<String> reportedClickTypes = new ArrayList<>();
   private int templateClickCount;

   public MBridgeVideoView(Context context) {
      super(context);
      this.textTarget = new TextView(context);
      this.otherTarget = new View(context);
      this.addView(this.textTarget);
      this.addView(this.otherTarget);
      View.OnClickListener handler = new MBridgeVideoView$12$1(new MBridgeVideoView$12(this));
      this.textTarget.setOnClickListener(handler);
      this.otherTarget.setOnClickListener(handler);
   }

   public TextView getTextTarget() {
      return this.textTarget;
   }

   public View getOtherTarget() {
      return this.otherTarget;
   }

   public List<String> getReportedClickTypes() {
      return this.reportedClickTypes;
   }

   public int getTemplateClickCount() {
      return this.templateClickCount;
   }

   private void templateClick() {
      this.templateClickCount++;
   }

   private void reportClick(String clickType) {
      this.reportedClickTypes.add(clickType);
   }

   static void access$41200(MBridgeVideoView view) {
      view.templateClick();
   }

   static void access$41300(MBridgeVideoView view, String clickType) {
      view.reportClick(clickType);
   }
}
