/*
 * Checks under Robolectric how taps on the video view's two targets are routed. A tap on the text
 * target records trigger source 1, and a tap on the other target records source 2. Reward template
 * code 902 turns a tap into a template click with no reported type, while any other code reports
 * video_play_click.
 */
package com.mbridge.msdk.video.module;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MBridgeVideoViewClickTest {
   private MBridgeVideoView view;

   @Before
   public void setUp() {
      // A fresh view per test, so the reported click list and the template count start empty.
      view = new MBridgeVideoView(RuntimeEnvironment.getApplication());
   }

   @Test
   public void textTapWithoutTemplateReportsPlayClick() {
      view.getTextTarget().performClick();

      assertEquals(1, view.videoController.getTriggerClickSource());
      assertEquals(Collections.singletonList("video_play_click"), view.getReportedClickTypes());
      // With no template mode set, nothing is counted as a template click.
      assertEquals(0, view.getTemplateClickCount());
   }

   @Test
   public void otherTapWithTemplate902RunsTemplateClick() {
      view.videoController.setRewardTemplateMode(new RewardTemplateMode(902));

      view.getOtherTarget().performClick();

      assertEquals(2, view.videoController.getTriggerClickSource());
      assertEquals(1, view.getTemplateClickCount());
      assertEquals(Collections.emptyList(), view.getReportedClickTypes());
   }

   @Test
   public void tapWithOtherTemplateReportsPlayClick() {
      // 901 is not 902, so the tap falls back to the play-click report.
      view.videoController.setRewardTemplateMode(new RewardTemplateMode(901));

      view.getOtherTarget().performClick();

      assertEquals(Arrays.asList("video_play_click"), view.getReportedClickTypes());
      assertEquals(0, view.getTemplateClickCount());
   }
}
