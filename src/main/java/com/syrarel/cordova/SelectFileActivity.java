/*
 * Lets the user pick one file from external storage for upload and returns the chosen paths to the
 * caller. Four tab views set a file filter, and each tab click asks FileManager to query the
 * storage root. When it reports matches, queryMatched splits the shared result set into
 * per-category lists in mChilds. It then shows the expandable list (documents, media), the image
 * grid or the archive list. All three views read mChilds and mSelectedFiles, so a click in any of
 * them toggles a path in the set and refreshes its adapter. The right header button hands the set
 * back under the "selectFiles" extra with RESULT_OK.
 */
package com.syrarel.cordova;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrarel.leitea.LEIApplication;
import com.syrarel.leitea.R;
import com.syrarel.leitea.activity.BaseActivity;
import com.syrarel.leitea.files.FileItemForOperation;
import com.syrarel.leitea.files.FileItemSet;
import com.syrarel.leitea.files.FileManager;
import com.syrarel.leitea.files.FileManager.FileFilter;
import com.syrarel.leitea.files.FileManager.OnFileSetUpdated;
import com.syrarel.leitea.util.FileUtil;
import com.syrarel.leitea.util.ViewUtil;
import com.syrarel.leitea.view.GenericHeaderView;
import com.umeng.analytics.MobclickAgent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Acts as the FileManager's update listener and, through onClick, as the click handler for the
 * four tab views.
 */
public class SelectFileActivity extends BaseActivity implements
        OnFileSetUpdated {

    private RelativeLayout mWord;
    private RelativeLayout mMedia;
    private RelativeLayout mPic;
    private RelativeLayout mZip;
    /**
     * Tab view currently marked selected; onClick clears its selected state before marking a new
     * tab, so only one tab shows as selected.
     */
    private View mPreSelectedView;
    /**
     * Result set handed to FileManager in onCreate; queryMatched reads its items after each query.
     */
    protected FileItemSet mData = new FileItemSet();
    private FileManager mFileManager;
    private ExpandableListView mExpandListView;
    private GridView mImageGridView;
    private MyExpandAdapter mAdapter;
    private BaseAdapter mGridViewAdapter;
    private List<FileItemForOperation> mListFiles;
    /**
     * Absolute paths of chosen files, seeded from the incoming "selectFiles" extra when present
     * and returned under the same key. Clicks keep it at one path or empty, unless the caller
     * passed in more than one.
     */
    private HashSet<String> mSelectedFiles = new HashSet<String>();
    /**
     * Current filter; decides both what FileManager queries and which branch of queryMatched sorts
     * the results.
     */
    private FileFilter mType = FileFilter.WORD;
    /**
     * Group labels for the expandable list; their order must match the order of the lists in
     * mChilds, since group position n shows label n with children from list n.
     */
    private List<String> mGroups = new ArrayList<String>();
    /**
     * Per-category file lists rebuilt on each queryMatched. Document and media filters fill one
     * list per group; picture and archive filters fill a single list at index 0, which the grid
     * and archive list adapters read.
     */
    private List<List<FileItemForOperation>> mChilds = new ArrayList<List<FileItemForOperation>>();
    private BaseAdapter mZipListViewAdapter;
    private ListView mZipListView;
    private GenericHeaderView mHeaderView;
    /**
     * Root for every query; evaluated once when the activity is constructed.
     */
    private String mSdPath = Environment.getExternalStorageDirectory().getAbsolutePath();

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selectfile);
        mHeaderView = (GenericHeaderView)findViewById(R.id.generic_header_view);
        mHeaderView.setTitle("选择上传文件");
        mHeaderView.setBackButtonListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mHeaderView.setRightButtonListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // The set itself goes in as a Serializable extra, so the caller reads it back
                // under the same key it may have passed in.
                intent.putExtra("selectFiles", mSelectedFiles);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        // Restores a prior selection so earlier choices show as checked; the unchecked cast
        // assumes the caller stored a HashSet of strings under this key.
        Serializable ser = getIntent().getSerializableExtra("selectFiles");
        if(ser!=null){
            mSelectedFiles = (HashSet<String>) ser;
        }
        mWord = (RelativeLayout) findViewById(R.id.tab1);
        mMedia = (RelativeLayout) findViewById(R.id.tab2);
        mPic = (RelativeLayout) findViewById(R.id.tab3);
        mZip = (RelativeLayout) findViewById(R.id.tab4);
        mWord.setOnClickListener(this);
        mMedia.setOnClickListener(this);
        mZip.setOnClickListener(this);
        mPic.setOnClickListener(this);
        // Document tab starts selected, matching the default mType and the group labels loaded
        // next.
        mWord.setSelected(true);
        mPreSelectedView = mWord;
        addWordGroup();
        mExpandListView = (ExpandableListView) findViewById(R.id.selectfile_expandableListView);
        mAdapter = new MyExpandAdapter();
        mExpandListView.setGroupIndicator(null);
        mExpandListView.setAdapter(mAdapter);
        mExpandListView.setOnChildClickListener(new OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                    int groupPosition, int childPosition, long id) {
                // Toggle with single selection: a path already in the set is removed, and any
                // other path replaces the whole set. Example: with set {a}, clicking b leaves {b};
                // clicking b again leaves {}.
                String filepath = mChilds.get(groupPosition).get(childPosition)
                        .getFileItem().getFilePath();
                if (mSelectedFiles.contains(filepath)) {
                    mSelectedFiles.remove(filepath);
                } else {
                    mSelectedFiles.clear();
                    mSelectedFiles.add(filepath);
                }
                // Header text shows the count, so after a toggle it reads 1 or is cleared; it
                // exceeds 1 only if the set held more than two paths before a removal, which needs
                // a caller-supplied set.
                if (mSelectedFiles.size() > 0) {
                    mHeaderView.setRightButtonText(String.format("确定(%d)", mSelectedFiles.size()));
                }else{
                    mHeaderView.setRightButtonText("");
                }
                // Redraws rows so the check icons reflect the new set.
                mAdapter.notifyDataSetChanged();
                // Returning true marks the click as handled.
                return true;
            }
        });
        mImageGridView = (GridView) findViewById(R.id.selectfile_gridview);
        mGridViewAdapter = new ImageGridViewAdapter();
        mImageGridView.setAdapter(mGridViewAdapter);
        mImageGridView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                    long arg3) {
                // Grid positions map straight into the single list at index 0 built by the picture
                // branch of queryMatched.
                String filepath = mChilds.get(0).get(arg2).getFileItem()
                        .getFilePath();
                if (mSelectedFiles.contains(filepath)) {
                    mSelectedFiles.remove(filepath);
                } else {
                    mSelectedFiles.clear();
                    mSelectedFiles.add(filepath);
                }
                if (mSelectedFiles.size() > 0) {
                    mHeaderView.setRightButtonText(String.format("确定(%d)", mSelectedFiles.size()));
                }else{
                    mHeaderView.setRightButtonText("");
                }
                mGridViewAdapter.notifyDataSetChanged();
            }
        });
        mZipListView = (ListView) findViewById(R.id.zip_listview);
        mZipListViewAdapter = new ZipListViewAdapter();
        mZipListView.setAdapter(mZipListViewAdapter);
        mZipListView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                    long arg3) {
                // Same toggle as the other views; positions index the single archive list at
                // mChilds index 0.
                String filepath = mChilds.get(0).get(arg2).getFileItem()
                        .getFilePath();
                if (mSelectedFiles.contains(filepath)) {
                    mSelectedFiles.remove(filepath);
                } else {
                    mSelectedFiles.clear();
                    mSelectedFiles.add(filepath);
                }
                if (mSelectedFiles.size() > 0) {
                    mHeaderView.setRightButtonText(String.format("确定(%d)", mSelectedFiles.size()));
                }else{
                    mHeaderView.setRightButtonText("");
                }
                mZipListViewAdapter.notifyDataSetChanged();
            }
        });
        // FileManager is created and the listener registered only after all views and adapters
        // exist, because queryMatched touches the three views without null checks.
        mFileManager = new FileManager(this, mData);
        mFileManager.setOnFileSetUpdated(this);
        // Initial query uses the default document filter.
        mFileManager.query(mSdPath, mType);
    }

    @Override
    public void findView() {
    }

    @Override
    public void queryFinished() {
    }

    @Override
    public void queryMatched() {
        // Takes the current items from the shared result set and rebuilds mChilds for the active
        // filter. Each branch clears mChilds first, so old category lists never mix with new ones.
        mListFiles = mData.getFileItems();
        if (mType == FileFilter.WORD) {
            mChilds.clear();
            List<FileItemForOperation> wordList = new ArrayList<FileItemForOperation>();
            List<FileItemForOperation> pptList = new ArrayList<FileItemForOperation>();
            List<FileItemForOperation> pdfList = new ArrayList<FileItemForOperation>();
            List<FileItemForOperation> excelList = new ArrayList<FileItemForOperation>();
            mChilds.add(wordList);
            mChilds.add(pptList);
            mChilds.add(pdfList);
            mChilds.add(excelList);
            for (int i = 0; i < mListFiles.size(); i++) {
                FileItemForOperation fileItem = mListFiles.get(i);
                String filename = fileItem.getFileItem().getFileName();
                // Extension is the text after the last dot, lowercased. "Report.DOCX" gives "docx"
                // and lands in the word list. A name with no dot gives lastIndexOf -1, so the
                // whole name is compared.
                String key = filename.substring(filename.lastIndexOf(".") + 1)
                        .toLowerCase();
                // Files with other extensions fall through every test and are dropped.
                if ("doc".equals(key) || "docx".equals(key)) {
                    wordList.add(fileItem);
                } else if ("ppt".equals(key) || "pptx".equals(key)) {
                    pptList.add(fileItem);
                } else if ("pdf".equals(key)) {
                    pdfList.add(fileItem);
                }else if ("xls".equals(key) || "xlsx".equals(key)) {
                    excelList.add(fileItem);
                }
            }
            // Documents use the expandable list, so the other two views are hidden.
            mZipListView.setVisibility(View.GONE);
            mImageGridView.setVisibility(View.GONE);
            mExpandListView.setVisibility(View.VISIBLE);
        } else if (mType == FileFilter.MEDIA) {
            mChilds.clear();
            List<FileItemForOperation> audioList = new ArrayList<FileItemForOperation>();
            List<FileItemForOperation> movieList = new ArrayList<FileItemForOperation>();
            // Index 0 is audio and index 1 video, matching the two labels from addMedia.
            mChilds.add(audioList);
            mChilds.add(movieList);
            for (int i = 0; i < mListFiles.size(); i++) {
                FileItemForOperation fileItem = mListFiles.get(i);
                // Media and picture tests are delegated to FileUtil and given the full path rather
                // than the bare name.
                String filename = fileItem.getFileItem().getFilePath();
                if (FileUtil.isAudioFile(filename)) {
                    audioList.add(fileItem);
                } else if (FileUtil.isVideoFile(filename)) {
                    movieList.add(fileItem);
                }
            }
            mZipListView.setVisibility(View.GONE);
            mImageGridView.setVisibility(View.GONE);
            mExpandListView.setVisibility(View.VISIBLE);
        } else if (mType == FileFilter.PICTURE) {
            mChilds.clear();
            List<FileItemForOperation> imageList = new ArrayList<FileItemForOperation>();
            // One list only; the grid adapter reads index 0.
            mChilds.add(imageList);
            for (int i = 0; i < mListFiles.size(); i++) {
                FileItemForOperation fileItem = mListFiles.get(i);
                String filename = fileItem.getFileItem().getFilePath();
                if (FileUtil.isImageFile(filename)) {
                    imageList.add(fileItem);
                }
            }
            mZipListView.setVisibility(View.GONE);
            mImageGridView.setVisibility(View.VISIBLE);
            mExpandListView.setVisibility(View.GONE);
        }  else if (mType == FileFilter.ZIP) {
            mChilds.clear();
            // Archive matches go in the single list at index 0, which ZipListViewAdapter reads.
            // Example: "/sdcard/a.RAR" gives key "rar" and is kept.
            List<FileItemForOperation> imageList = new ArrayList<FileItemForOperation>();
            mChilds.add(imageList);
            for (int i = 0; i < mListFiles.size(); i++) {
                FileItemForOperation fileItem = mListFiles.get(i);
                String filename = fileItem.getFileItem().getFilePath();
                String key = filename.substring(filename.lastIndexOf(".") + 1)
                        .toLowerCase();
                if ("zip".equals(key) || "rar".equals(key)) {
                    imageList.add(fileItem);
                }
            }
            mZipListView.setVisibility(View.VISIBLE);
            mImageGridView.setVisibility(View.GONE);
            mExpandListView.setVisibility(View.GONE);
        } 
        // All three adapters are refreshed whichever view is visible, so each reflects the rebuilt
        // mChilds.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
        if (mGridViewAdapter != null) {
            mGridViewAdapter.notifyDataSetChanged();
        }
        if (mZipListViewAdapter != null) {
            mZipListViewAdapter.notifyDataSetChanged();
        }
        
    }

    /**
     * Labels for the four document groups, in the same order queryMatched fills mChilds.
     */
    private void addWordGroup() {
        mGroups.clear();
        mGroups.add("WORD");
        mGroups.add("PPT");
        mGroups.add("PDF");
        mGroups.add("EXCEL");
    }

    /**
     * Two labels for the media groups, matching audio then video in mChilds.
     */
    private void addMedia() {
        mGroups.clear();
        mGroups.add("MP3(MP3/MOV)");
        mGroups.add("视频(MP4/AVI/MOV/FLV/RMVB/MPG)");
    }

    /**
     * Binds mGroups as group headers and mChilds as rows. getChild returns null and getChildId
     * returns 0, so code that needs a row's file goes through mChilds directly, as the child click
     * listener does.
     */
    class MyExpandAdapter extends BaseExpandableListAdapter {

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return null;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return 0;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition,
                boolean isLastChild, View convertView, ViewGroup parent) {
            // Reuses a recycled row through the holder stored in its tag, so child views are
            // looked up only when a row is first inflated.
            ChildHolder childHolder;
            if (convertView == null) {
                convertView = ViewUtil.inflate(getBaseContext(), null,
                        R.layout.selectfile_child_item);
                childHolder = new ChildHolder();
                childHolder.tv_name = (TextView) convertView
                        .findViewById(R.id.selectfile_child_textview);
                childHolder.rightview = (ImageView) convertView
                        .findViewById(R.id.rightview);
                convertView.setTag(childHolder);
            } else {
                childHolder = (ChildHolder) convertView.getTag();
            }
            childHolder.tv_name.setText(mChilds.get(groupPosition)
                    .get(childPosition).getFileItem().getFileName());
            // Check icon is derived from the selection set on every bind, so recycled rows never
            // keep a stale state.
            boolean isChecked = mSelectedFiles.contains(mChilds.get(groupPosition)
                    .get(childPosition).getFileItem().getFilePath());
            childHolder.rightview.setImageResource(isChecked ? R.drawable.cho
                    : R.drawable.uncho);
            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Guards keep the count safe when mChilds holds fewer lists than mGroups has labels,
            // such as right after it is cleared.
            if (mChilds == null || groupPosition >= mChilds.size()) {
                return 0;
            }
            if (mChilds.get(groupPosition) == null) {
                return 0;
            }
            return mChilds.get(groupPosition).size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            // Group position doubles as the group object and id; with hasStableIds true, the id
            // stays tied to position.
            return groupPosition;
        }

        @Override
        public int getGroupCount() {
            return mGroups == null ? 0 : mGroups.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded,
                View convertView, ViewGroup parent) {
            GroupHolder groupHolder;
            if (convertView == null) {
                convertView = ViewUtil.inflate(getBaseContext(), null,
                        R.layout.message_contact_group_item);
                groupHolder = new GroupHolder();
                groupHolder.group_icon = (ImageView) convertView
                        .findViewById(R.id.contact_group_icon);
                groupHolder.group_name = (TextView) convertView
                        .findViewById(R.id.tv_role);
                groupHolder.foldview = (ImageView) convertView
                        .findViewById(R.id.ib_unfold_per);
                convertView.setTag(groupHolder);
            } else {
                groupHolder = (GroupHolder) convertView.getTag();
            }
            // The shared group layout has an icon that this screen always hides.
            groupHolder.group_icon.setVisibility(View.GONE);
            groupHolder.group_name.setText(mGroups.get(groupPosition));
            // Arrow icon follows expansion state.
            if (isExpanded) {
                groupHolder.foldview
                        .setImageResource(R.drawable.icon_item_open);
            } else {
                groupHolder.foldview
                        .setImageResource(R.drawable.icon_item_close);
            }
            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

    }

    /**
     * Row holder shared by the expandable list's children and the archive list.
     */
    class ChildHolder {
        TextView tv_name;
        ImageView rightview;
    }

    class GroupHolder {
        ImageView group_icon;
        TextView group_name;
        ImageView foldview;
    }

    /**
     * Moves the selected state to the clicked tab and sets the filter. Reloads group labels for
     * the document and media tabs, then starts a new query whose results arrive in queryMatched.
     */
    @Override
    public void onClick(View v) {
        // BaseActivity's handler runs first.
        super.onClick(v);
        // Deselects the previous tab only when a different one is clicked; clicking the same tab
        // still re-runs the query.
        if (mPreSelectedView != v) {
            mPreSelectedView.setSelected(false);
            mPreSelectedView = v;
        }
        v.setSelected(true);
        if (v == mWord) {
            mType = FileFilter.WORD;
            addWordGroup();
        } else if (v == mMedia) {
            mType = FileFilter.MEDIA;
            addMedia();
        } else if (v == mZip) {
            mType = FileFilter.ZIP;
        }else if (v == mPic) {
            mType = FileFilter.PICTURE;
        }
        mFileManager.query(mSdPath, mType);
    }

    class ImageHolder {
        ImageView imageView;
        ImageView checkImageView;
    }

    /**
     * Grid of image thumbnails over the single list at mChilds index 0.
     */
    class ImageGridViewAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Returns 0 before the first result so the grid draws nothing.
            if (mChilds == null) {
                return 0;
            }
            if (mChilds.size() == 0) {
                return 0;
            }
            return mChilds.get(0).size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageHolder childHolder;
            if (convertView == null) {
                convertView = ViewUtil.inflate(getBaseContext(), null,
                        R.layout.selectfile_image_item);
                childHolder = new ImageHolder();
                childHolder.imageView = (ImageView) convertView
                        .findViewById(R.id.pic_imageview);
                childHolder.checkImageView = (ImageView) convertView
                        .findViewById(R.id.select_imageview);
                convertView.setTag(childHolder);
            } else {
                childHolder = (ImageHolder) convertView.getTag();
            }
            String filepaht = mChilds.get(0)
                    .get(position).getFileItem().getFilePath();
            // Thumbnails load through the application's bitmap utility with the config from
            // getBigPicDisplayConfig. An OutOfMemoryError there is caught rather than propagating
            // from getView, then printed and reported through MobclickAgent.
            try {
                LEIApplication.getBitmapUtils().display(
                        childHolder.imageView, filepaht,
                        getBigPicDisplayConfig());
                
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                // 上报异常
                MobclickAgent.reportError(getBaseContext(), e);
            }
            // Overlay check icon follows the selection set, as in the list rows.
            boolean isChecked = mSelectedFiles.contains(filepaht);
            childHolder.checkImageView.setImageResource(isChecked ? R.drawable.cho
                    : R.drawable.uncho);
            return convertView;
        }
    }

    /**
     * List of archive files over the single list at mChilds index 0, drawn with the same row
     * layout and holder as the expandable list's children.
     */
    class ZipListViewAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Returns 0 before the first result so the list draws nothing.
            if (mChilds == null) {
                return 0;
            }
            if (mChilds.size() == 0) {
                return 0;
            }
            return mChilds.get(0).size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ChildHolder childHolder;
            if (convertView == null) {
                convertView = ViewUtil.inflate(getBaseContext(), null,
                        R.layout.selectfile_child_item);
                childHolder = new ChildHolder();
                childHolder.tv_name = (TextView) convertView
                        .findViewById(R.id.selectfile_child_textview);
                childHolder.rightview = (ImageView) convertView
                        .findViewById(R.id.rightview);
                convertView.setTag(childHolder);
            } else {
                childHolder = (ChildHolder) convertView.getTag();
            }
            childHolder.tv_name.setText(mChilds.get(0)
                    .get(position).getFileItem().getFileName());
            boolean isChecked = mSelectedFiles.contains(mChilds.get(0)
                    .get(position).getFileItem().getFilePath());
            childHolder.rightview.setImageResource(isChecked ? R.drawable.cho
                    : R.drawable.uncho);
            return convertView;
        }
    }
}
