/*
 * Receives the wheel and the index of the clicked item.
 */
package com.syrarel.leitea.classtest.ui.view.wheelview;

public interface OnWheelClickedListener {
  void onItemClicked(WheelView wheel, int itemIndex);
}
