package com.syrarel.leitea.classtest.ui.activity;

// Stops the refresh indicator and shows page 2 when no questions were loaded.
class TestBrowseUpActivityRefreshEndRunnable
  implements Runnable
{
  final TestBrowseUpActivity activity;

  TestBrowseUpActivityRefreshEndRunnable(TestBrowseUpActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public void run()
  {
    // Skipped once the activity is finishing, so a refresh that ends late never touches the views
    // of a closing screen.
    if (!this.activity.isFinishing())
    {
      this.activity.swipeRefreshLayout.setRefreshing(false);
      // An empty list after the refresh switches to page 2; a non-empty one keeps the current
      // page.
      if (this.activity.questionsEntityList.size() == 0)
        this.activity.showPage(2);
    }
  }
}
