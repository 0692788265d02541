/*
 * Adapts View.OnClickListener so that subclasses receive each tap through onClickView.
 */
package com.mbridge.msdk.widget;

import android.view.View;

public abstract class ClickHandler implements View.OnClickListener {

   @Override
   public void onClick(View view) {
      this.onClickView(view);
   }

   protected abstract void onClickView(View view);
}
