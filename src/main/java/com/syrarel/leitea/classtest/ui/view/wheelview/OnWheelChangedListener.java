/*
 * Receives the wheel and its old and new values on each change.
 */
package com.syrarel.leitea.classtest.ui.view.wheelview;

public interface OnWheelChangedListener {
  void onChanged(WheelView wheel, int oldValue, int newValue);
}
