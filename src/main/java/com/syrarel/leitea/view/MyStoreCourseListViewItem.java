/*
 * Renders one cell of a three-column course grid for a MyCoursesActivity host: a cover image, a
 * title, and one of three panels (download button, download progress or learning progress) chosen
 * from the course's status. setStoreCourse drives each bind. It loads the cover from a local path
 * or through ImageManager by URL, down-samples it to the item height, and keeps the decoded Bitmap
 * both in this item and in a position-keyed map held by the activity. The download button runs
 * network and Wi-Fi preference checks, with optional confirmation dialogs, before
 * performPackageDownload starts a PackageManager that is registered in a shared pool with this
 * item as its callback. The PackageManagerCallback methods then update progress and re-bind the
 * item through setStoreCourse.
 */
package com.syrarel.leitea.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.syrarel.leitea.LEIApplication;
import com.syrarel.leitea.R;
import com.syrarel.leitea.activity.MyCoursesActivity;
import com.syrarel.leitea.courseparse.StoreCourse;
import com.syrarel.leitea.manager.ImageManager;
import com.syrarel.leitea.manager.ManagerFactory;
import com.syrarel.leitea.manager.PackageManager;
import com.syrarel.leitea.manager.PackageManagerPool;
import com.syrarel.leitea.util.ApplicationUtil;
import com.syrarel.leitea.util.MetrisUtil;
import com.syrarel.leitea.util.ViewUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Implements PackageManagerCallback so a running download reports progress, completion and failure
 * back to the item that started it, or to the item that setStoreCourse later re-attaches to it.
 */
public class MyStoreCourseListViewItem extends LinearLayout implements PackageManager.PackageManagerCallback {
    
    /**
     * Lets the owner react to taps; both methods receive this item and the position last bound by
     * setStoreCourse, which is -1 before the first bind.
     */
    public interface OnMyStoreCourseListViewItemListener {
        public void onMyStoreCourseListViewItemClicked(MyStoreCourseListViewItem myStoreCourseListViewItem, int position);
        public void onMyStoreCourseListViewItemDownloadClicked(MyStoreCourseListViewItem myStoreCourseListViewItem, int position);
    }
    
    private OnMyStoreCourseListViewItemListener mOnMyStoreCourseListViewItemListener;
    
    /**
     * Must be a MyCoursesActivity: the image methods cast it to reach the activity's shared bitmap
     * and pending-load maps, and dialogs are built on it.
     */
    private Context mContext;

    /**
     * Read only to count grid rows for the divider, and set only by the list constructor.
     */
    private ArrayList<StoreCourse> mMyStoreCourses;
    
    private CoverImageView     mIconImageView;
    private TextView           mIconTextView;
    private View               mDownloadView;
    private Button             mDownloadButton;
    private View               mDownloadProgressView;
    private ProgressBar        mDownloadProgressBar;
    private TextView           mDownloadProgressTextView;
    private View               mLearnProgressView;
    private ProgressBar        mLearnProgressBar;
    private TextView           mLearnProgressTextView;
    private View               mDividerView;
    
    /**
     * Item height in dip, converted to pixels as the target height when down-sampling covers; it
     * must be set to a positive value before any cover is decoded, since the halving loops compare
     * against it.
     */
    private int                mCourseListViewItemHeight;
    
    private StoreCourse        mStoreCourse;
    /**
     * Bitmap decoded and owned by this item; it is recycled when replaced or in resetView, only
     * after the view has been given its new image.
     */
    private Bitmap             mBitmap;
    /**
     * -1 means not yet bound; otherwise it is the key of this item's entry in the activity's
     * bitmap map, so the image methods read it before overwriting it to drop the old entry.
     */
    private int                mPosition;
    
    /**
     * Passed to ImageManager.loadImageData whenever a cover is fetched by URL.
     */
    private ImageManager.IImageLoadCallback  mMyStoreCourseListImageLoadCallback;

    public MyStoreCourseListViewItem(Context context, ArrayList<StoreCourse> myCourses) {
        super(context);
        mMyStoreCourses = myCourses;
        initView(context);
    }
    
    public MyStoreCourseListViewItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }
    
    private void initView(Context context) {
        // Starts unbound so the first image load removes no map entry.
        mPosition = -1;
        mContext = context;
        // Inflates the shared grid-cell layout into this LinearLayout; every view looked up below
        // comes from it.
        View view = ViewUtil.inflate(context, this, R.layout.mainactivity_courselistview_item);
        
        mIconImageView = (CoverImageView) view.findViewById(R.id.listview_icon_imageview);
        mIconImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (mOnMyStoreCourseListViewItemListener != null) {
                    mOnMyStoreCourseListViewItemListener.onMyStoreCourseListViewItemClicked(MyStoreCourseListViewItem.this, mPosition);
                }
            }
        });
        
        mIconTextView = (TextView) view.findViewById(R.id.listview_icon_textview);
        
        mDownloadView = view.findViewById(R.id.listview_download_layout);
        mDownloadButton = (Button) view.findViewById(R.id.listview_download_button);
        mDownloadButton.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("SimpleDateFormat")
            @Override
            public void onClick(View arg0) {
                // The listener is told before any check, so it hears every tap, even one that
                // starts no download.
                if (mOnMyStoreCourseListViewItemListener != null) {
                    mOnMyStoreCourseListViewItemListener.onMyStoreCourseListViewItemDownloadClicked(MyStoreCourseListViewItem.this, mPosition);
                }
                
                // A status-3 course is not downloaded again; any other status goes through the
                // network checks.
                if (mStoreCourse.getStatus() != 3) {
                    boolean checkWifi = false;
                    SharedPreferences settingPreferences = LEIApplication.getInstance().getSharedPreferences("BankAppSharedPreference", Context.MODE_PRIVATE);
                    // checkWifi starts as the user's Wi-Fi-only setting and defaults to true when
                    // it was never saved.
                    checkWifi = settingPreferences.getBoolean("BankAppSharedPreferenceKeySettingWifi", true);
                    ConnectivityManager connectManager = (ConnectivityManager) LEIApplication.getInstance()
                            .getSystemService(Context.CONNECTIVITY_SERVICE);
                    if (connectManager != null) {
                        NetworkInfo network = connectManager.getActiveNetworkInfo();
                        // Without an active or connecting network, only a toast is shown.
                        if (network != null && network.isConnectedOrConnecting()) {
                            // When Wi-Fi-only is on but Wi-Fi is connected or connecting, the flag
                            // is cleared so no confirmation is asked.
                            if (checkWifi) {
                                NetworkInfo netWorkInfo = connectManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                                if (netWorkInfo != null && netWorkInfo.isConnectedOrConnecting()) {
                                    checkWifi = false;
                                }
                            }
                            // If the flag is still set, Wi-Fi-only is on and Wi-Fi is not up, so
                            // the user must confirm before a download starts.
                            if (checkWifi) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                                builder.setMessage(R.string.package_download_none_wifi_confirm);
                                builder.setPositiveButton(R.string.dialog_confirm, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int arg1) {
                                        SharedPreferences sp = LEIApplication.getInstance().getSharedPreferences("BankAppSharedPreference", Context.MODE_PRIVATE);
                                        // The firstDownload key is written once: the first
                                        // confirmed download shows a reminder whose button starts
                                        // the download, and later ones start it directly.
                                        String firstDownload = sp.getString("firstDownload", null);
                                        if (firstDownload == null){
                                            // Saved before the reminder appears, so the reminder
                                            // shows at most once even if it is closed without
                                            // pressing its button.
                                            sp.edit().putString("firstDownload", "1").commit();
                                            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                                            builder.setMessage(R.string.package_download_remind);
                                            builder.setPositiveButton("我知道了", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int arg1) {
                                                    dialog.dismiss();
                                                    performPackageDownload() ;
                                                }
                                            });
                                            AlertDialog alert = builder.create();
                                            alert.show();
                                        }else{
                                            performPackageDownload();
                                        }
                                    }
                                });
                                builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int arg1) {
                                        dialog.dismiss();
                                    }
                                });
                                // Any exception from building or showing the dialog is only
                                // printed, and the tap then has no further effect.
                                try{
                                    AlertDialog alert = builder.create();
                                    alert.show();
                                }catch(Exception e){
                                    e.printStackTrace();
                                }
                            } else {
                                // Wi-Fi is up or Wi-Fi-only is off, so this runs the same one-time
                                // reminder flow as the confirm button, without the network
                                // confirmation.
                                SharedPreferences sp = LEIApplication.getInstance().getSharedPreferences("BankAppSharedPreference", Context.MODE_PRIVATE);
                                String firstDownload = sp.getString("firstDownload", null);
                                if (firstDownload == null){
                                    sp.edit().putString("firstDownload", "1").commit();
                                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                                        builder.setMessage(R.string.package_download_remind);
                                        builder.setPositiveButton("我知道了", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int arg1) {
                                                dialog.dismiss();
                                                performPackageDownload() ;
                                            }
                                        });
                                        AlertDialog alert = builder.create();
                                        alert.show();
                                }else{
                                 performPackageDownload();
                                }
                            }
                        } else {
                            Toast.makeText(LEIApplication.getInstance().getApplicationContext(), R.string.package_download_none_network_message, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // A missing ConnectivityManager is treated the same as having no network.
                        Toast.makeText(LEIApplication.getInstance().getApplicationContext(), R.string.package_download_none_network_message, Toast.LENGTH_SHORT).show();
                    }
                } 
            }
        });
        
        mDownloadProgressView = view.findViewById(R.id.listview_download_progress_layout);
        mDownloadProgressBar = (ProgressBar) view.findViewById(R.id.listview_download_progress_bar);
        mDownloadProgressTextView = (TextView) view.findViewById(R.id.listview_download_progress_textview);
        
        mLearnProgressView = view.findViewById(R.id.listview_learn_progress_layout);
        mLearnProgressBar = (ProgressBar) view.findViewById(R.id.listview_learn_progress_bar);
        mLearnProgressTextView = (TextView) view.findViewById(R.id.listview_learn_progress_textview);
        
        mDividerView = view.findViewById(R.id.listview_learn_divider_view);
    }
    
    /**
     * Starts the download for mStoreCourse only when ApplicationUtil reports enough space;
     * otherwise it returns without touching the view. A PackageManager is created only when the
     * pool has none for this course; an existing one is left as it is, and the view still switches
     * to the progress panel.
     */
    private void performPackageDownload() {
        boolean available = false;
        available = ApplicationUtil.checkSpaceAvailability(LEIApplication.getInstance().getApplicationContext());
        
        if (available) {
            PackageManagerPool packageManagerPool = ManagerFactory.managerFactory().packageManagerPool();
            final boolean hasPackageManager = packageManagerPool.hasPackageManager(mStoreCourse);
            
            if (!hasPackageManager) {
                PackageManager packageManager = new PackageManager(LEIApplication.getInstance());
                // This item becomes the callback, so progress, finish and fail calls arrive in the
                // methods at the end of this class.
                packageManager.requestPackage(mStoreCourse, MyStoreCourseListViewItem.this);
                packageManagerPool.addPackageManager(packageManager);
            }
            
            // The bar starts at the course's saved progress, so 40 shows as 40% rather than
            // restarting at zero.
            int progress = mStoreCourse.getProgress();
            mDownloadProgressBar.setProgress(progress);
            mDownloadProgressTextView.setText(String.format("%d%%", progress));
            
            mDownloadView.setVisibility(View.INVISIBLE);
            mDownloadProgressView.setVisibility(View.VISIBLE);
            mLearnProgressView.setVisibility(View.INVISIBLE);
        }
    }
    
    /**
     * Drops this item's image: it clears the view, removes this position's entry from the
     * activity's bitmap map and recycles the owned Bitmap, while keeping mPosition.
     */
    public void resetView() {
        mIconImageView.setImageBitmap(null);
        if (mPosition != -1) {
            ((MyCoursesActivity)mContext).getmMyStoreCourseListViewImageBitmaps().remove(mPosition);
        }
        // A Bitmap that was already recycled is only released, not recycled a second time.
        if (mBitmap != null) {
            if (!mBitmap.isRecycled()) {
                mBitmap.recycle();
                mBitmap = null;
            } else {
                mBitmap = null;
            }
        }
    }
    
    public void setOnMyStoreCourseListViewItemListener(OnMyStoreCourseListViewItemListener onMyStoreCourseListViewItemListener) {
        mOnMyStoreCourseListViewItemListener = onMyStoreCourseListViewItemListener;
    }
    
    public void setCourseListViewItemHeight(int arg) {
        mCourseListViewItemHeight = arg;
    }
    
    /**
     * Decodes cover bytes supplied after the bind and stores them under the current mPosition, not
     * under a position passed in; null or empty data changes nothing. With an 800 px image and a
     * 180 px target, the loop halves to 400 and then 200, stops before 100, and decodes with
     * inSampleSize 4.
     */
    public void notifyIconView(byte[] data) {
        if (data != null && data.length > 0) {
            Bitmap oldBitmap = mBitmap;
            BitmapFactory.Options pOption = new BitmapFactory.Options();
            // The first pass reads only the image size and allocates no pixels.
            pOption.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, pOption);
            int expectedHeight = MetrisUtil.dip2Pixel(mContext, mCourseListViewItemHeight);
            int pHeight = pOption.outHeight;
            int scale = 1;
            
            // Halves while the next size would still be at least the target, so the decoded height
            // stays at or above the item height.
            while ((pHeight / 2) >= expectedHeight) {
                pHeight = pHeight / 2;
                scale = scale * 2;
            }
            BitmapFactory.Options mBitmapOption = new BitmapFactory.Options();
            mBitmapOption.inSampleSize = scale;
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, mBitmapOption);
            mBitmap = bitmap;
            ((MyCoursesActivity)mContext).getmMyStoreCourseListViewImageBitmaps().put(mPosition, mBitmap);
            mIconImageView.setImageBitmap(mBitmap);
            
            Animation fadeInAnimation = AnimationUtils.loadAnimation(mContext, android.R.anim.fade_in);
            mIconImageView.startAnimation(fadeInAnimation);
            
            // The previous Bitmap is recycled only after the view already shows the new one.
            if (oldBitmap != null && !oldBitmap.isRecycled()) {
                oldBitmap.recycle();
            }
        }
    }
    
    /**
     * Binds a course to this cell. Status 3 with a parsed course uses its local cover and shows
     * the learning percentage. Every other case, including status 3 without a course, loads the
     * cover by URL and picks a panel: status 0 shows a disabled download button, status 1 and any
     * unmatched status an enabled one, and status 2 with a usable link a paused progress panel.
     */
    @SuppressLint("SimpleDateFormat")
    public void setStoreCourse(StoreCourse storeCourese, int position) {
        mStoreCourse = storeCourese;
        if (storeCourese.getStatus() == 3 && mStoreCourse.getCourse() != null) {
            updateIconViewWithPath(position, mStoreCourse.getCourse().getCover());
            mIconTextView.setText(mStoreCourse.getCourse().getTitle());
            mDownloadView.setVisibility(View.INVISIBLE);
            mDownloadProgressView.setVisibility(View.INVISIBLE);
            // The text is the localized label followed by the percentage, so 65 reads as the label
            // then 65%.
            mLearnProgressTextView.setText(String.format("%s %d%%",getResources().getString(R.string.main_menu_store_course_learn_progress), mStoreCourse.getCourse().getPercentage()));
            mLearnProgressBar.setProgress(mStoreCourse.getCourse().getPercentage());
            mLearnProgressView.setVisibility(View.VISIBLE);
            
        } else {
            updateIconViewWithUrl(position, mStoreCourse.getCover());
            mIconTextView.setText(mStoreCourse.getTitle());
            
            int downloadStatus = mStoreCourse.getStatus();
            if (downloadStatus == 0) {
                mDownloadView.setVisibility(View.VISIBLE);
                mDownloadButton.setEnabled(false);
                mDownloadProgressView.setVisibility(View.INVISIBLE);
                mLearnProgressView.setVisibility(View.INVISIBLE);
            } else if (downloadStatus == 1) {
                mDownloadView.setVisibility(View.VISIBLE);
                mDownloadButton.setEnabled(true);
                mDownloadProgressView.setVisibility(View.INVISIBLE);
                mLearnProgressView.setVisibility(View.INVISIBLE);
            } else if (downloadStatus == 2 && checkCourse(storeCourese)) {
                mDownloadView.setVisibility(View.INVISIBLE);
                mDownloadProgressView.setVisibility(View.VISIBLE);
                mLearnProgressView.setVisibility(View.INVISIBLE);
                
                int progress = mStoreCourse.getProgress();
                mDownloadProgressBar.setProgress(progress);
                // The stored progress is drawn on the bar, but the label is a fixed literal rather
                // than a percentage.
                mDownloadProgressTextView.setText("已暂停");
                
                PackageManagerPool packageManagerPool = ManagerFactory.managerFactory().packageManagerPool();
                final boolean hasPackageManager = packageManagerPool.hasPackageManager(mStoreCourse);
                // If the pool still holds a manager for this course, this item is re-registered as
                // its callback so updates reach the cell now showing the course; otherwise the bar
                // is hidden and only the label remains.
                if (hasPackageManager) {
                    mDownloadProgressBar.setVisibility(View.VISIBLE);
                    PackageManager packageManager = packageManagerPool.getPackageManager(mStoreCourse);
                    packageManager.setPackageManagerCallback(this);
                } else {
                    mDownloadProgressBar.setVisibility(View.GONE);
                }
            } else {
                mDownloadView.setVisibility(View.VISIBLE);
                mDownloadButton.setEnabled(true);
                mDownloadProgressView.setVisibility(View.INVISIBLE);
                mLearnProgressView.setVisibility(View.INVISIBLE);
            }
            
            mIconImageView.setText(null);
        }
        // The image methods already stored the new position; it is set here too for the
        // status-3-less-course path and for the divider maths below.
        mPosition = position;
        
        // Items are laid out three per row; the divider is hidden on the last row
        int myStoreCourseRow = (mPosition + 1) / 3;
        int myStoreCourseColumn = (mPosition + 1) % 3;
        if (myStoreCourseColumn > 0) {
            myStoreCourseRow += 1;
        }
        
        // Needs mMyStoreCourses, which only the list constructor sets.
        int myStoreCourseRowCount = mMyStoreCourses.size() / 3;
        int myStoreCourseRowCountColumn = mMyStoreCourses.size() % 3;
        if (myStoreCourseRowCountColumn > 0) {
            myStoreCourseRowCount += 1;
        }
        
        if (myStoreCourseRow < myStoreCourseRowCount) {
            mDividerView.setVisibility(View.VISIBLE);
        } else {
            mDividerView.setVisibility(View.INVISIBLE);
        }
    }
    
    /**
     * Returns false for a null or empty link and for the literals "1" and "0"; any other link lets
     * a status-2 course show its paused download.
     */
    private boolean checkCourse(StoreCourse storeCourese) {
        if (storeCourese.getLink() == null || storeCourese.getLink().equals("") || storeCourese.getLink().equals("1") || storeCourese.getLink().equals("0")) {
            return false;
        }
        return true;
    }
    
    public void setMyStoreCourseListImageLoadCallback(ImageManager.IImageLoadCallback MyStoreCourseListImageLoadCallback) {
        mMyStoreCourseListImageLoadCallback = MyStoreCourseListImageLoadCallback;
    }
    
    /**
     * Loads a cover by URL for the given position. The position is first recorded in the
     * activity's URL-to-positions map and stays there while no bytes are available.
     * ImageManager.loadImageData is given the item's load callback and returns bytes or nothing;
     * only when bytes come back here is the position removed again and the cover decoded in this
     * method.
     */
    @SuppressLint("UseSparseArrays")
    private void updateIconViewWithUrl(int position, String url) {
        // Both activity maps are created lazily by whichever item binds first.
        if (((MyCoursesActivity)mContext).getmMyStoreCourseListViewItemImageLoadMap() == null) {
            ((MyCoursesActivity)mContext).setmMyStoreCourseListViewItemImageLoadMap(new HashMap<String, ArrayList<Integer>>());
        }
        if (((MyCoursesActivity)mContext).getmMyStoreCourseListViewImageBitmaps() == null) {
            ((MyCoursesActivity)mContext).setmMyStoreCourseListViewImageBitmaps(new HashMap<Integer, Bitmap>());
        }
        
        Integer positionObject = position;
        ArrayList<Integer> imageViews = ((MyCoursesActivity)mContext).getmMyStoreCourseListViewItemImageLoadMap().get(url);
        if (imageViews == null) {
            imageViews = new ArrayList<Integer>();
        }
        imageViews.add(positionObject);
        ((MyCoursesActivity)mContext).getmMyStoreCourseListViewItemImageLoadMap().put(url, imageViews);
        
        // Captured before replacement so it can be recycled once the new image or the placeholder
        // is in place.
        Bitmap oldBitmap = mBitmap;
        // The entry under the previous position is dropped because this item is being rebound; the
        // new position's entry is written below.
        if (mPosition != -1) {
            ((MyCoursesActivity)mContext).getmMyStoreCourseListViewImageBitmaps().remove(mPosition);
        }
        
        ImageManager imageManager = ManagerFactory.managerFactory().imageManager();
        byte[] data = imageManager.loadImageData(url, mMyStoreCourseListImageLoadCallback);
        
        // With no bytes, the placeholder is shown and the position stays pending in the load map.
        if (data == null || data.length == 0) {
            mBitmap = null;
            ((MyCoursesActivity)mContext).getmMyStoreCourseListViewImageBitmaps().remove(positionObject);
            mIconImageView.setImageResource(R.drawable.generic_blank);
        } else {
            // positionObject is an Integer, so this calls remove(Object) and deletes that position
            // value, not the element at that index.
            imageViews.remove(positionObject);
            ((MyCoursesActivity)mContext).getmMyStoreCourseListViewItemImageLoadMap().put(url, imageViews);
            
            BitmapFactory.Options pOption = new BitmapFactory.Options();
            pOption.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, pOption);
            int expectedHeight = MetrisUtil.dip2Pixel(mContext, mCourseListViewItemHeight);
            int pHeight = pOption.outHeight;
            int scale = 1;
            
            while ((pHeight / 2) >= expectedHeight) {
                pHeight = pHeight / 2;
                scale = scale * 2;
            }
            BitmapFactory.Options mBitmapOption = new BitmapFactory.Options();
            mBitmapOption.inSampleSize = scale;
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, mBitmapOption);
            mBitmap = bitmap;
            ((MyCoursesActivity)mContext).getmMyStoreCourseListViewImageBitmaps().put(positionObject, mBitmap);
            mIconImageView.setImageBitmap(mBitmap);
            
            Animation fadeInAnimation = AnimationUtils.loadAnimation(mContext, android.R.anim.fade_in);
            mIconImageView.startAnimation(fadeInAnimation);
        }
        
        if (oldBitmap != null && !oldBitmap.isRecycled()) {
            oldBitmap.recycle();
        }
        
        // Updated last because the removal above must use the previous value.
        mPosition = position;
    }
    
    /**
     * Same flow as the URL loader, but decodes straight from a local file and keeps no
     * pending-load record.
     */
    private void updateIconViewWithPath(int position, String imagePath) {
        if (((MyCoursesActivity)mContext).getmMyStoreCourseListViewImageBitmaps() == null) {
            ((MyCoursesActivity)mContext).setmMyStoreCourseListViewImageBitmaps(new HashMap<Integer, Bitmap>());
        }
        
        Integer positionObject = position;
        Bitmap oldBitmap = mBitmap;
        
        if (mPosition != -1) {
            ((MyCoursesActivity)mContext).getmMyStoreCourseListViewImageBitmaps().remove(mPosition);
        }
        
        BitmapFactory.Options pOption = new BitmapFactory.Options();
        pOption.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, pOption);
        
        // A zero height from the bounds pass is taken as no usable image, so the blank placeholder
        // is shown.
        if (pOption.outHeight == 0) {
            mBitmap = null;
            ((MyCoursesActivity)mContext).getmMyStoreCourseListViewImageBitmaps().remove(positionObject);
            mIconImageView.setImageResource(R.drawable.generic_blank);
        } else {
            int expectedHeight = MetrisUtil.dip2Pixel(mContext, mCourseListViewItemHeight);
            int pHeight = pOption.outHeight;
            int scale = 1;
            
            while ((pHeight / 2) >= expectedHeight) {
                pHeight = pHeight / 2;
                scale = scale * 2;
            }
            BitmapFactory.Options mBitmapOption = new BitmapFactory.Options();
            mBitmapOption.inSampleSize = scale;
            Bitmap bitmap = BitmapFactory.decodeFile(imagePath, mBitmapOption);
            mBitmap = bitmap;
            ((MyCoursesActivity)mContext).getmMyStoreCourseListViewImageBitmaps().put(positionObject, mBitmap);
            mIconImageView.setImageBitmap(mBitmap);
            
            Animation fadeInAnimation = AnimationUtils.loadAnimation(mContext, android.R.anim.fade_in);
            mIconImageView.startAnimation(fadeInAnimation);
        }
        
        if (oldBitmap != null && !oldBitmap.isRecycled()) {
            oldBitmap.recycle();
        }
        
        mPosition = position;
    }
    
    @Override
    public void onPackageRequestFinish() {
        int progress = mStoreCourse.getProgress();
        mDownloadProgressBar.setProgress(progress);
        mDownloadProgressTextView.setText(String.format("%d%%", progress));
        
        setStoreCourse(mStoreCourse, mPosition);
    }
    
    @Override
    public void onPackageRequestProcess(int progress) {
        mDownloadProgressBar.setProgress(progress);
        mDownloadProgressTextView.setText(String.format("%d%%", progress));
    }
    
    @Override
    public void onPackageRequestFail(String errorCode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        String defaultConfirm = String.format(mContext.getResources().getString(R.string.my_store_course_download_error_message), mStoreCourse.getTitle());
        
        if (errorCode != null && !errorCode.equals("")) {
            if (errorCode.equals("3")) {
                defaultConfirm = mContext.getResources().getString(R.string.package_download_none_network_stop);
            } else if (errorCode.equals("2")) {
                defaultConfirm = mContext.getResources().getString(R.string.package_download_none_network_stop);
            } else if (errorCode.equals("1")) {
                defaultConfirm = mContext.getResources().getString(R.string.package_download_request_resource_error);
            } else if (errorCode.equals("0")) {
                defaultConfirm = mContext.getResources().getString(R.string.my_store_course_internal_space_full);
            } else {
                defaultConfirm = errorCode;
            }
        }
        
        builder.setMessage(defaultConfirm);
        builder.setTitle(R.string.my_store_course_download_error_title);
        builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int arg1) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
        
        // Re-binds after the dialog is shown so the cell's panel follows the course's current
        // status.
        setStoreCourse(mStoreCourse, mPosition);
    }
}
