/*
 * Runnable that reloads the question list of a TestBrowseUpActivity when the network is connected
 * and otherwise shows a network error toast.
 */
package com.syrarel.leitea.classtest.ui.activity;

import com.syrarel.leitea.R;
import com.syrarel.leitea.message.utils.CommonUtils;
import com.syrarel.leitea.util.ToastUtil;

// Reloads the first page of questions if online, then stops the refresh indicator.
class TestBrowseUpActivityReloadRunnable
  implements Runnable
{
  final TestBrowseUpActivity activity;

  TestBrowseUpActivityReloadRunnable(TestBrowseUpActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public void run()
  {
    if (CommonUtils.isNetWorkConnected(this.activity))
    {
      this.activity.getQuestionList(20, 1, false, false);
    }
    else
    {
      ToastUtil.showToast(this.activity, this.activity.getString(R.string.networkerror));
    }
    // The indicator is stopped in both branches, so an offline attempt does not leave it spinning.
    this.activity.nullRefresh.setRefreshing(false);
  }
}
