/*
 * Builds a vote from a form (a theme text, up to ten option rows, an optional theme picture, a
 * selection limit, a duration and target classes) and either saves it as a draft (state 1) or
 * publishes it (state 2). The "class" intent extra seeds the target class and chat group lists.
 * The style and class sub-screens report back through onActivityResult, and a PickerView popup
 * sets day, hour and minute. Publish validates the form, optionally shrinks and uploads the
 * picture on a background thread, then publishJson builds a TestVoteBean and sends it through
 * VoteManager. MyAdapter shares vote_disCription and count with the activity, which copies typed
 * option text into that array so it survives row rebinding.
 */
package com.syrarel.leitea.vote.ui.activity;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.Image;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.AppCompatEditText;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.lidroid.xutils.bitmap.core.BitmapDecoder;
import com.syrarel.leitea.LEIApplication;
import com.syrarel.leitea.R;
import com.syrarel.leitea.activity.BaseActivity;
import com.syrarel.leitea.entity.Classes;
import com.syrarel.leitea.message.activity.ChatActivity;
import com.syrarel.leitea.message.utils.CommonUtils;
import com.syrarel.leitea.util.JNIUtil;
import com.syrarel.leitea.util.ToastUtil;
import com.syrarel.leitea.util.UploadUtil;
import com.syrarel.leitea.vote.manager.VoteManager;
import com.syrarel.leitea.vote.model.TestVoteBean;
import com.syrarel.leitea.vote.ui.view.PickerView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 创建投票（选择）
 * 
 */
public class VoteChooseActivity extends BaseActivity {
	private TextView voteTime, voteStyle, voteGrade, tv_titletext, texthinit;
	private LinearLayout addVote;
	private ScrollView myScrollView;
	private RelativeLayout time, style, grade;
	private Button SaveasDraft, Publish;
	private EditText editText;
	private String editTextTitle;
	private ListView listview;
	private File fileImage;
	private ImageView img_del; // 删除主题图片图标
	public MyAdapter Myadapter;
	private PopupWindow pop = null;
	private LinearLayout ll_popup;
	public static Bitmap bimap;
	/**
	 * Vote duration parts, 1 day 0 hours 0 minutes by default; the picker popup sets them and
	 * publishJson turns them into the end date.
	 */
	private int day = 1;
	private int hour = 0;
	private int minute = 0;
	/**
	 * Maximum number of options a voter may pick, sent as selectableCount; 1 is shown as single
	 * choice and deleting an option row resets it to 1.
	 */
	private int voteStyleCount = 1;
	private String This_ClassNameRuil;// 当前班级classname
	private String This_ClassName = "当前班级";
	/**
	 * Parallel lists of target class names and ids, seeded with the current class in onCreate and
	 * replaced by the VOTE_GRADE result; ClassID is what gets sent with the vote.
	 */
	ArrayList<String> ClassName = new ArrayList<String>();
	ArrayList<Integer> ClassID = new ArrayList<Integer>();
	private ImageView focus_image;
	private ImageButton ib_left;
	/**
	 * Default hint for each row position; together with vote_disCription this fixes ten slots,
	 * matching the ten-row cap enforced when adding options.
	 */
	private String[] edit_vote = { "选项一", "选项二", "选项三", "选项四", "选项五", "选项六", "选项七", "选项八", "选项九", "选项十" };
	/**
	 * Text saved per row position, written when an option is added and read back in getView and
	 * for off-screen rows in publishJson.
	 */
	private String[] vote_disCription = { "", "", "", "", "", "", "", "", "", "" };
	private PopupWindow popupWindow;
	/**
	 * Picture request codes; the style and class screens use VOTE_STYLE (0) and VOTE_GRADE (3),
	 * matched by literal cases in onActivityResult.
	 */
	private static final int PHOTO_REQUEST_CAREMA = 1;// 拍照
	private static final int PHOTO_REQUEST_GALLERY = 2;// 相册
	/**
	 * True once a theme picture has been saved and shown; it gates the delete icon, the preview
	 * and the upload in Publish.
	 */
	private boolean isAddPic = false;
	/* 上传图片文件 */
	private String mImgPath = "";
	/**
	 * Timestamped name from createPhotoFileName; Publish reuses it to overwrite the saved file
	 * with the shrunk version.
	 */
	private String imgName;
	/**
	 * Full picture URL built in the upload callback; it stays null until such a callback assigns
	 * it.
	 */
	private String path_image;
	private Image img;
	/**
	 * Receives the uploaded key and the progress as an int; PictrueFileUrl invokes it only once
	 * progress truncates to 1.
	 */
	public static interface URLCallback {
		public void getUrl(String url, int nRet);
	}

	/**
	 * Picker views are looked up anew each time showPopupWindow inflates its layout.
	 */
	PickerView day_pv;
	PickerView hour_pv;
	PickerView minute_pv;
	private Classes aClass;
	/**
	 * Chat group ids of the target classes; after a successful publish each non-empty id gets a
	 * vote message.
	 */
	private ArrayList<String> mGroupId = new ArrayList<>();

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the soft keyboard closed when the screen opens, even though the theme field is an
		// EditText.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.activity_vote_choose);
		// findView must run before initData because initData uses focus_image.
		findView();
		initData();
		// The "class" extra is required: its name, group id and class id become the first entries
		// of the target lists.
		aClass = (Classes) getIntent().getSerializableExtra("class");
		This_ClassNameRuil = aClass.getClassname();
		mGroupId.add(aClass.getGroupID());
		This_CalssID = aClass.getClassID();
		ClassID.add(This_CalssID);
		ClassName.add(This_ClassNameRuil);
		Myadapter = new MyAdapter(this);
		listview.setAdapter(Myadapter);
		ib_left.setOnClickListener(this);
		addVote.setOnClickListener(this);
		style.setOnClickListener(this);
		grade.setOnClickListener(this);
		time.setOnClickListener(this);
		// While a finger is down or moving, the outer ScrollView is told not to intercept, so the
		// nested option ListView can take the gesture; on ACTION_UP interception is allowed again.
		// Returning false lets the ListView still handle the event itself.
		listview.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {// 当listview执行up操作的时候不拦截其点击事件
					myScrollView.requestDisallowInterceptTouchEvent(false);
				} else { // 去拦截
					myScrollView.requestDisallowInterceptTouchEvent(true);
				}
				return false;
			}
		});
		Publish.setOnClickListener(this);
		SaveasDraft.setOnClickListener(this);
	}

	@Override
	protected void findView() {
		myScrollView = (ScrollView) findViewById(R.id.myScrollView);
		listview = (ListView) findViewById(R.id.vote_add_listview);
		addVote = (LinearLayout) findViewById(R.id.add);
		style = (RelativeLayout) findViewById(R.id.vote_style_choose);
		time = (RelativeLayout) findViewById(R.id.vote_time_choose);
		grade = (RelativeLayout) findViewById(R.id.vote_grade_choose);
		voteTime = (TextView) findViewById(R.id.vote_time);
		voteStyle = (TextView) findViewById(R.id.vote_style);
		voteGrade = (TextView) findViewById(R.id.vote_grade);
		tv_titletext = (TextView) findViewById(R.id.tv_midtext);
		SaveasDraft = (Button) findViewById(R.id.vote_btn_draft);
		Publish = (Button) findViewById(R.id.vote_btn_publish);
		editText = (EditText) findViewById(R.id.vote_title);
		texthinit = (TextView) findViewById(R.id.texthint);
		ib_left = (ImageButton) findViewById(R.id.ib_leftview);
		ib_left.setImageResource(R.drawable.public_title_backview);
		tv_titletext.setText("发起投票");
		focus_image = (ImageView) findViewById(R.id.image_focus);
		img_del = (ImageView) findViewById(R.id.img_del);
		img_del.setOnClickListener(this);
		focus_image.setOnClickListener(this);
	}

	@Override
	protected void initData() {
		focus_image.setImageResource(R.drawable.add_pic_icon);
		focus_image.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				// The delete icon appears only when a picture is present; returning true consumes
				// the long press so no ordinary click follows it.
				if (isAddPic) {
					img_del.setVisibility(View.VISIBLE);
				}
				return true;
			}
		});
	}

	/**
	 * Bottom popup with camera, gallery and cancel buttons; tapping the popup's backdrop (parent)
	 * also closes it.
	 */
	public void choosePic() /* 选择图片的对话框 */
	{
		pop = new PopupWindow(this);
		View view = getLayoutInflater().inflate(
				R.layout.item_popupwindows, null);
		ll_popup = (LinearLayout) view.findViewById(R.id.ll_popup);
		pop.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		pop.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		pop.setBackgroundDrawable(new BitmapDrawable());
		pop.setFocusable(true);
		pop.setOutsideTouchable(true);
		pop.setContentView(view);
		pop.showAtLocation(
				(View) findViewById(R.id.votepublish),
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		RelativeLayout parent = (RelativeLayout) view
				.findViewById(R.id.parent);
		Button bt1 = (Button) view
				.findViewById(R.id.item_popupwindows_camera);
		Button bt2 = (Button) view
				.findViewById(R.id.item_popupwindows_Photo);
		Button bt3 = (Button) view
				.findViewById(R.id.item_popupwindows_cancel);
		parent.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				pop.dismiss();
				ll_popup.clearAnimation();
			}
		});
		bt1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// 激活相机
				Intent intent = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE);
				// The camera writes its full-size result to image.jpg at the external storage
				// root, and the PHOTO_REQUEST_CAREMA branch reads that same path back.
				Uri imageUri = Uri.fromFile(new File(Environment
						.getExternalStorageDirectory(), "image.jpg"));
				intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
				startActivityForResult(intent, PHOTO_REQUEST_CAREMA);
				pop.dismiss();
				ll_popup.clearAnimation();
			}
		});
		bt2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// 激活系统图库，选择一张图片
				Intent intent = new Intent(Intent.ACTION_PICK);
				intent.setType("image/*");
				// 开启一个带有返回值的Activity，请求码为PHOTO_REQUEST_GALLERY
				startActivityForResult(intent, PHOTO_REQUEST_GALLERY);
				pop.dismiss();
				ll_popup.clearAnimation();
			}
		});
		bt3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				pop.dismiss();
				ll_popup.clearAnimation();
			}
		});
	}

	/**
	 * True only when external storage reports MEDIA_MOUNTED, meaning mounted for reading and
	 * writing.
	 */
	private boolean hasSdcard() {
		String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			return true;
		} else {
			return false;
		}
	}

	private int This_CalssID;// 当前班级ID
	/**
	 * Set when the last decoded picture's in-memory size exceeds the fixed byte threshold; Publish
	 * refuses to continue while this and isAddPic are both true.
	 */
	private boolean push = false;

	// 接收各Activity返回的数据
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Results other than RESULT_OK are ignored, so cancelling the camera or gallery leaves the
		// current picture as it was.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case PHOTO_REQUEST_GALLERY:
				ContentResolver resolver = getContentResolver();
				// 照片的原始资源地址
				Uri originalUri = data.getData();
				Bitmap photo;
				try {
					// 使用ContentProvider通过URI获取原始图片
					InputStream inputStream = resolver
							.openInputStream(originalUri);
					// The provider stream is cast to FileInputStream to get its descriptor, then
					// decoded downsampled to the big-picture display config; any failure,
					// including a failed cast, lands in the catch below and leaves the picture
					// state unchanged.
					photo = BitmapDecoder.decodeSampledBitmapFromDescriptor(
							((FileInputStream) inputStream).getFD(), LEIApplication
									.getInstance().getBigPicDisplayConfig()
									.getBitmapMaxSize(), LEIApplication
									.getInstance().getBigPicDisplayConfig()
									.getBitmapConfig());
					// Row bytes times height is the decoded bitmap's memory size; for example
					// 2000x1000 pixels at 4 bytes each gives 8000 × 1000 = 8,000,000 bytes, above
					// 6990506, so push becomes true.
					if (photo.getRowBytes() * photo.getHeight() > 6990506) {
						push = true;
					} else {
						push = false;
					}
					// The bitmap is saved into app private storage under a fresh name, and Glide
					// then loads that copy rather than the gallery original.
					imgName = createPhotoFileName();
					savePicture(imgName, photo);
					if (photo != null) /* 如果图片不为空 */
					{
						/* 文件名 */
						mImgPath = getApplicationContext().getFilesDir() + "/" + imgName;
						isAddPic = true;
						texthinit.setText("长按图片点击删除");
						Glide.with(this).load(mImgPath).into(focus_image);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case PHOTO_REQUEST_CAREMA:
				// Requires mounted external storage because the capture was written to image.jpg
				// there.
				if (hasSdcard()) {
					Bitmap _bitmap = null;
					try {
						_bitmap = BitmapDecoder
								.decodeSampledBitmapFromDescriptor(
										new FileInputStream(
												new File(
														Environment
																.getExternalStorageDirectory()
																+ "/image.jpg"))
												.getFD(),
										LEIApplication.getInstance()
												.getBigPicDisplayConfig()
												.getBitmapMaxSize(),
										LEIApplication.getInstance()
												.getBigPicDisplayConfig()
												.getBitmapConfig());
						if (_bitmap.getRowBytes() * _bitmap.getHeight() > 6990506) {
							push = true;
						} else {
							push = false;
						}
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					imgName = createPhotoFileName();
					savePicture(imgName, _bitmap);
					if (_bitmap != null) /* 如果图片不为空 */
					{
						/* 文件名 */
						mImgPath = getApplicationContext().getFilesDir() + "/" + imgName;
						isAddPic = true;
						texthinit.setText("长按图片点击删除");
						Glide.with(this).load(mImgPath).into(focus_image);
					}
				} else {
					Toast.makeText(this, "没有SD卡", Toast.LENGTH_LONG).show();
				}
				break;
			// VOTE_STYLE result: a returned 10 leaves voteStyleCount unchanged and only redraws
			// the label from it; 1 sets single choice; any other n sets the label "最多n个选项" and the
			// count n, so a returned 3 gives a limit of 3.
			case 0:
				int vote_style_number = data.getExtras().getInt("voteStyle");
				if (vote_style_number == 10) {
					if (voteStyleCount != 1) {
						voteStyle.setText("最多" + voteStyleCount + "个选项");
					} else {
						voteStyle.setText("单选");
					}
				} else if (data.getExtras().getInt("voteStyle") == 1) {
					voteStyle.setText("单选");
					voteStyleCount = data.getExtras().getInt("voteStyle");
				} else {
					voteStyle.setText("最多"+data.getExtras().getInt("voteStyle")
							+ "个选项");
					voteStyleCount = data.getExtras().getInt("voteStyle");
				}
				break;
			// VOTE_GRADE result: group ids are always replaced, but the class lists and label
			// change only when the returned names and ids are not both empty.
			case 3:
				mGroupId.clear();
				mGroupId.addAll(data.getStringArrayListExtra("ClassGroupId"));
				if (!(data.getStringArrayListExtra("ClassName").isEmpty() && data
						.getIntegerArrayListExtra("ClassID").isEmpty())) {
					ClassID.clear();
					ClassName.clear();
					// The returned lists replace the fields outright; the label lists each name on
					// its own line after a leading newline.
					ClassName = data.getStringArrayListExtra("ClassName");
					ClassID = data.getIntegerArrayListExtra("ClassID");
					String ss = "\n";
					for (String str : ClassName) {
						ss += str + "\n";
					}
					voteGrade.setText(ss);
				} else {
					String ss = "\n";
					for (String str : ClassName) {
						ss += str + "\n";
					}
				}
				break;
			}
		}
	}

	/**
	 * Back with no key repeat first closes the duration popup, then the picture popup, nulling
	 * each reference so the next back press reaches the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0
				&& popupWindow != null) {
			popupWindow.dismiss();
			popupWindow = null;
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0 && pop != null) {
			pop.dismiss();
			pop = null;
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/************************************************************************/
	/* 七牛上传图片 */
	private void PictrueFileUrl(final File file, final URLCallback callback) {
		// The upload runs on a new thread, and this code does not post the callback back to the UI
		// thread.
		new Thread() {
			public void run() {
				new UploadUtil().upload2Qiniu(file, 3,
						new UploadUtil.UploaderProgressInteger() {
							@Override
							public void onUploading(String key, double progress) {
								// Only progress in [1, 2) passes the int cast check, so partial
								// progress such as 0.6 produces no callback; the key is handed
								// over as the url with nRet 1.
								if ((int) progress == 1)
									callback.getUrl(key, (int) progress);
							}
						});
			}
		}.start();
	}

	private String getSDPath() {
		return Environment.getExternalStorageDirectory().toString();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		// Hides the keyboard and the delete icon; with no picture it opens the chooser, and with
		// one it opens PictureActivity to preview it.
		case R.id.image_focus:
			CommonUtils.hideSoftKeyboard(this);
			if (img_del.getVisibility() == View.VISIBLE)
				img_del.setVisibility(View.GONE);
			if (!isAddPic)
				choosePic();
			else {
				if (!mImgPath.equals("")) {
					Intent intent = new Intent(this, PictureActivity.class);
					intent.putExtra("picUrl", mImgPath);
					startActivity(intent);
				} else {
					ToastUtil.showToast(this, "路径出错！");
					// An empty path clears the flag, so the next tap opens the chooser instead.
					isAddPic = false;
				}
			}
			break;
		// Deletes the saved file and restores the placeholder, hint text and flags, so Publish
		// skips the upload.
		case R.id.img_del:
			focus_image.setImageResource(R.drawable.add_pic_icon);
			img_del.setVisibility(View.GONE);
			File fff = new File(mImgPath);
			fff.delete();
			mImgPath = "";
			isAddPic = false;
			texthinit.setText("请添加一张主题图片");
			break;
		case R.id.add:
			// Adding requires every on-screen row to be non-blank; when the list has no child
			// views, addtrue stays false and nothing is added.
			boolean addtrue = false;
			int cnt = listview.getChildCount();
			int first = listview.getFirstVisiblePosition();
			String[] ss = new String[cnt];
			for (int i = 0; i < cnt; i++) {
				LinearLayout ll = (LinearLayout) listview.getChildAt(i);
				// Each option row is expected to be a LinearLayout whose second child is the
				// option EditText.
				AppCompatEditText et = (AppCompatEditText) ll.getChildAt(1);
				ss[i] = et.getText().toString();
				if (ss[i].trim().length() == 0) {
					addtrue = false;
					break;
				} else {
					addtrue = true;
				}
			}
			// Copies visible row text into vote_disCription at the absolute position first + i,
			// because notifyDataSetChanged rebinds rows from that array in getView.
			for (int i = 0; i < cnt; i++) {
				LinearLayout ll = (LinearLayout) listview.getChildAt(i);
				AppCompatEditText et = (AppCompatEditText) ll.getChildAt(1);
				ss[i] = et.getText().toString();
				vote_disCription[first + i] = ss[i].trim();
			}
			// With ten rows getCount() is above 9, so adding stops; at nine rows a tenth is still
			// added, keeping row indexes within the ten-slot arrays.
			if (listview.getCount() > 9) {
				Toast.makeText(this, "选项数量达到上限", Toast.LENGTH_SHORT).show();
			} else if (addtrue) {
				Myadapter.arr.add("");
				Myadapter.notifyDataSetChanged();
				// count tracks the rows added beyond the initial two; the adapter uses it to place
				// the delete icon.
				count++;
			} else {
				Toast.makeText(this, "上面选项描述不为空才可添加选票", Toast.LENGTH_SHORT)
						.show();
			}
			break;
		case R.id.vote_style_choose:
			// 选择投票方式
			Intent intent = new Intent(this, VoteStyleActivity.class);
			// Sends the extra-row count and the current limit; the answer returns under
			// VOTE_STYLE.
			intent.putExtra("count", count);
			intent.putExtra("voteStyleCount", voteStyleCount);
			startActivityForResult(intent, VOTE_STYLE);
			break;
		case R.id.vote_time_choose:
			// 选择投票时长
			showPopupWindow();
			// The popup and its pickers are built first, because day_pv is only assigned inside
			// showPopupWindow.
			day_pv.setSelected(1);
			break;
		case R.id.vote_grade_choose:
			// 选择投票班级
			Intent intent1 = new Intent(this, VoteGradeActivity.class);
			// Sends the current selection so the class screen starts from it; the answer returns
			// under VOTE_GRADE.
			intent1.putExtra("classId", This_CalssID);
			intent1.putIntegerArrayListExtra("classIDChoosed", ClassID);
			intent1.putStringArrayListExtra("classNameChoosed", ClassName);
			intent1.putStringArrayListExtra("GroupIDChoosed", mGroupId);
			startActivityForResult(intent1, VOTE_GRADE);
			break;
		case R.id.vote_btn_draft:
			// 保存草稿
			Publish(1);
			break;
		case R.id.vote_btn_publish:
			// 发起投票
			Publish(2);
			break;
		case R.id.ib_leftview:
			finish();
			break;
		}
	}

	/**
	 * 发起投票或者保存草稿
	 * 
	 * @param state
	 */
	public void Publish(final int state) {
		// Checks the network before anything else, then validates in a fixed order: empty theme,
		// theme of 200 or more characters, a blank option, an option over 100 characters, an
		// oversized picture.
		if (!CommonUtils.isNetWorkConnected(this)) {
			ToastUtil.showToast(this, getString(R.string.networkerror));
		} else {
			boolean tag = false, tags = false;
			int cnt = listview.getChildCount();
			String[] ss = new String[cnt];
			// Only rows that currently have views (getChildCount) are checked here.
			for (int i = 0; i < cnt; i++) {
				LinearLayout ll = (LinearLayout) listview.getChildAt(i);
				AppCompatEditText et = (AppCompatEditText) ll.getChildAt(1);
				ss[i] = et.getText().toString();
				if (ss[i].trim().length() == 0) {
					tag = true;
				} else if (ss[i].trim().length() > 100) {
					tags = true;
				}
			}
			// A 199-character theme passes, while a 200-character theme is rejected.
			if (this.editText.getText().toString().trim().length() == 0)
				Toast.makeText(this, "主题说明不能为空", Toast.LENGTH_SHORT).show();
			else if (this.editText.getText().toString().trim().length() >= 200)
				Toast.makeText(this, "主题说明超出200字", Toast.LENGTH_SHORT).show();
			else if (tag)
				Toast.makeText(this, "选项描述不能为空", Toast.LENGTH_SHORT).show();
			else if (tags)
				Toast.makeText(this, "选项描述不能超过100字", Toast.LENGTH_SHORT).show();
			else if (push && isAddPic) {
				Toast.makeText(this, "上传的图片过大", Toast.LENGTH_SHORT).show();
			} else {
				// The loading dialog shown here is hidden in the publishJson success and failure
				// callbacks.
				CommonUtils.showLoadingDialog(this);
				if (isAddPic) {
					// getimage downsamples and recompresses the saved picture, savePicture
					// overwrites the same file name with it, and that file is uploaded.
					Bitmap bitmapss = getimage(mImgPath);
					savePicture(imgName, bitmapss);
					mImgPath = getApplicationContext().getFilesDir() + "/" + imgName; // 指定图片路径
					PictrueFileUrl(new File(mImgPath),
							new URLCallback() {
								@Override
								public void getUrl(String url, int nRet) {
									// The public URL is the domain from JNIUtil plus the returned
									// key; a key containing "error" leaves the picture empty, and
									// publishing still goes ahead.
									path_image = JNIUtil.getQiNiuDomain()+url;
									if (url.contains("error"))
										path_image = "";
									publishJson(state);
									// 删除缓存图片
									File fff = new File(mImgPath);
									// The local copy is deleted after publishJson has been
									// started.
									fff.delete();
								}
							});

				} else {
					publishJson(state);
				}
			}
		}
	}

	public void publishJson(final int state) {
		editTextTitle = this.editText.getText().toString().trim();
		// Titles longer than 200 characters are cut to their first 199 characters.
		if (this.editText.getText().toString().trim().length() > 200) {
			editTextTitle = this.editText.getText().toString().trim()
					.substring(0, 199);
		}
		TestVoteBean bean = new TestVoteBean();
		TestVoteBean.VoteEntity voteEntity = new TestVoteBean.VoteEntity();
		final String voteTitle = editTextTitle;
		voteEntity.setTitle(voteTitle);
		voteEntity.setSelectableCount(voteStyleCount);
		voteEntity.setState(state);
		voteEntity.setUserId(Integer.parseInt(mUser.getUserID()));
		voteEntity.setStartDate(new Date().getTime());
		// End = now + (day × 24 + hour) hours + minute minutes, in milliseconds; for example 1
		// day, 2 hours, 30 minutes gives 26 × 3,600,000 + 30 × 60,000 = 95,400,000 ms.
		voteEntity
				.setEndDate(new Date().getTime() + (day * 24 + hour) * 60 * 1000L * 60
						+ (minute) * 60 * 1000);
		voteEntity.setPicture(path_image);
		bean.setVote(voteEntity);

		// 选项列表
		List<TestVoteBean.OptionsEntity> options = new ArrayList<>();
		// Walks every adapter row: rows on screen are read from their EditText at child index i −
		// first (row 3 with first 2 is child 1), and rows off screen, where getChildAt returns
		// null, come from vote_disCription.
		int cnt = listview.getCount();
		int first = listview.getFirstVisiblePosition();
		final String[] ss = new String[cnt];
		for (int i = 0; i < cnt; i++) {
			TestVoteBean.OptionsEntity optionsEntity = new TestVoteBean.OptionsEntity();
			optionsEntity.setType(1);
			LinearLayout ll = (LinearLayout) listview.getChildAt(i - first);
			if (ll != null) {
				AppCompatEditText et = (AppCompatEditText) ll.getChildAt(1);
				ss[i] = et.getText().toString().trim();
			} else {
				ss[i] = vote_disCription[i].trim();
			}
			if (ss[i].length() > 100) {
				ss[i].substring(0, 99);
			}
			optionsEntity.setValue(ss[i]);
			options.add(optionsEntity);
		}
		bean.setOptions(options);

		// The user id comes from mUser and is parsed as an int, so a non-numeric id throws here.
		bean.setClassIds(ClassID);
		bean.setUserId(Integer.parseInt(mUser.getUserID()));

		VoteManager voteManager = new VoteManager(this);
		voteManager.testVote(bean, new VoteManager.VoteTest() {
			@Override
			public void testSuccessed(String id) {
				if (state == 2) {
					// For each non-empty group id, a text message with an empty body is built. It
					// carries the title, the first two option texts, the new vote id and a start
					// flag as attributes and is added to that group's conversation.
					for (String group : mGroupId) {
						if (group != null && !group.equals("")) {
							EMConversation conversation = EMChatManager
									.getInstance().getConversation(group);
							EMMessage message = EMMessage
									.createSendMessage(EMMessage.Type.TXT);
							message.setChatType(EMMessage.ChatType.GroupChat);
							TextMessageBody txtBody = new TextMessageBody("");
							message.addBody(txtBody);
							message.setAttribute("addattribute_title", voteTitle);
							// ss[0] and ss[1] exist because the adapter starts with two rows and
							// deletion only removes rows added later.
							message.setAttribute("addattribute_item", "1."+ss[0]);
							message.setAttribute("options2", "2."+ss[1]);
							message.setAttribute("addid", id);
							message.setAttribute("addflag", "vote_start_flag");
							message.setReceipt(group);
							conversation.addMessage(message);
						}
					}
					// Opens ChatActivity in group mode for the original class and closes this
					// screen.
					Intent intent = new Intent(VoteChooseActivity.this, ChatActivity.class);
					intent.putExtra("chatType", 2);
					intent.putExtra("class", aClass);
					ToastUtil.showToast(VoteChooseActivity.this, "投票发布成功~~");
					startActivity(intent);
					finish();

				} else {
					ToastUtil.showToast(VoteChooseActivity.this, "保存草稿成功~~");
					finish();

				}
				CommonUtils.hideLoadingDialog();
			}

			@Override
			public void testFailed() {
				CommonUtils.hideLoadingDialog();
				if (state == 2) {
					ToastUtil.showToast(VoteChooseActivity.this, "新建投票失败!请检查网络连接或重新发布");
				} else {
					ToastUtil.showToast(VoteChooseActivity.this,
							"保存草稿失败~~请检查网络连接或重新发布");
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		File file = new File(mImgPath);
		if (file.exists()) {
			file.delete();
		}
		super.onDestroy();
	}

	/******************************************************************/
	private final int VOTE_STYLE = 0;
	/**
	 * Request codes matched by the literal cases 0 and 3 in onActivityResult.
	 */
	private final int VOTE_GRADE = 3;

	// 选项适配器
	private class MyAdapter extends BaseAdapter {
		private Context context;
		private LayoutInflater inflater;
		/**
		 * One empty string per row; only its size matters, since row text lives in
		 * vote_disCription.
		 */
		public ArrayList<String> arr;
		private Integer index = -1;

		// 实例化的时候添加两个要显示的投票框
		public MyAdapter(Context context) {
			this.context = context;
			inflater = LayoutInflater.from(context);
			arr = new ArrayList<String>();
			// Starts with two option rows, the minimum that the delete handler keeps.
			for (int i = 0; i < 2; i++) {
				arr.add("");
			}
		}

		@Override
		public int getCount() {
			return arr.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself because rows carry no data object.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			final ViewHolder viewHolder;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = inflater.inflate(R.layout.vote_item_choose, null);
				viewHolder.edit = (EditText) convertView
						.findViewById(R.id.edit);
				viewHolder.del = (ImageView) convertView.findViewById(R.id.del);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// Rows number count + 2, so only the last row (position count + 1) shows the delete
			// icon, and it stays hidden while only two rows exist. With count 2 there are four
			// rows and the icon shows at position 3.
			if (position - count == 1 && position != 1) {
				viewHolder.del.setVisibility(View.VISIBLE);
			} else {
				viewHolder.del.setVisibility(View.INVISIBLE);
			}
			// A recycled view still holds the previous row's text, so it is cleared before the
			// saved text or the position's default hint is applied.
			viewHolder.edit.setText("");
			if (vote_disCription[position].trim() == "") {
				viewHolder.edit.setHint(edit_vote[position]);
			} else {
				viewHolder.edit.setText(vote_disCription[position]);
			}
			viewHolder.edit.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_UP) {
						index = (Integer) v.getTag();
					}
					return false;
				}
			});
			viewHolder.edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
						@Override
						public void onFocusChange(View v, boolean hasFocus) {
						}
					});
			// Deleting resets the limit to single choice because the option count changes. Only
			// the last row can be deleted, so removing arr at position and clearing that slot
			// keeps vote_disCription aligned with the remaining rows.
			viewHolder.del.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					voteStyleCount = 1;
					voteStyle.setText("单选");
					if (count > 0) {
						arr.remove(position);
						Myadapter.notifyDataSetChanged();
						vote_disCription[position] = "";
						count--;
						Log.i("count", "投票数量"+count);
					} else {
						// Duration 0 corresponds to Toast.LENGTH_SHORT.
						Toast.makeText(VoteChooseActivity.this, "最少保留两个投票选项", 0)
								.show();
					}
				}
			});
			return convertView;
		}

		class ViewHolder {
			EditText edit;
			ImageView del;
		}
	}

	/**
	 * Rows added beyond the initial two; shared by the add and delete handlers, the delete-icon
	 * placement and the style request.
	 */
	private int count;// 投票数量

	public void showPopupWindow()// 选择投票时长的弹出菜单
	{
		View contentView = LayoutInflater.from(this).inflate(
				R.layout.vote_time_pickerview, null);
		Button btnSubmit = (Button) contentView.findViewById(R.id.btnSubmit);
		Button btnCancel = (Button) contentView.findViewById(R.id.btnCancel);
		WindowManager m = (WindowManager) getSystemService(WINDOW_SERVICE);
		// The popup spans the whole display and is anchored at the bottom of the votepublish view.
		popupWindow = new PopupWindow(contentView, m.getDefaultDisplay()
				.getWidth(), m.getDefaultDisplay().getHeight());
		popupWindow.setAnimationStyle(R.style.PopupAnimation);
		// 设置可以获得焦点
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.showAtLocation((View) findViewById(R.id.votepublish),
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		day_pv = (PickerView) contentView.findViewById(R.id.day_pv);
		minute_pv = (PickerView) contentView.findViewById(R.id.minute_pv);
		hour_pv = (PickerView) contentView.findViewById(R.id.hour_pv);
		List<String> mins = new ArrayList<>();
		List<String> days = new ArrayList<>();
		List<String> hours = new ArrayList<>();
		// Minute choices come out as 30, 40, 50, 00, 10, 20; hour choices as 12 to 23 and then 00
		// to 11; day choices as 0 to 30.
		for (int i = 30; i < 60; i += 10) {
			mins.add("" + i);
		}
		for (int i = 0; i < 30; i += 10) {
			mins.add(i < 10 ? "0" + i : "" + i);
		}
		Log.i("dddsd", mins.toString());
		for (int i = 0; i < 31; i++) {
			days.add("" + i);
		}
		for (int i = 12; i < 24; i++) {
			hours.add("" + i);
		}
		for (int i = 0; i < 12; i++) {
			hours.add(i < 10 ? "0" + i : "" + i);
		}
		Log.i("dddsd", mins.toString());
		minute_pv.setData(mins);
		minute_pv.setOnSelectListener(new PickerView.onSelectListener() {
			@Override
			public void onSelect(String text) {
				// Each pick updates the field at once and parses the label back to an int ("05"
				// gives 5), so values picked before closing the popup with back are kept.
				minute = Integer.parseInt(text);
			}
		});
		day_pv.setData(days);
		day_pv.setOnSelectListener(new PickerView.onSelectListener() {
			@Override
			public void onSelect(String text) {
				day = Integer.parseInt(text);
			}
		});
		hour_pv.setData(hours);
		hour_pv.setOnSelectListener(new PickerView.onSelectListener() {
			@Override
			public void onSelect(String text) {
				hour = Integer.parseInt(text);
			}
		});
		btnSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An all-zero duration is rejected and the popup stays open.
				if (day == 0 && hour == 0 && minute == 0) {
					Toast.makeText(VoteChooseActivity.this, "有效时间不能为 0",
							Toast.LENGTH_SHORT).show();
				} else {
					voteTime.setText(String.format("%d天%d小时%d分钟", day, hour,
							minute));
					popupWindow.dismiss();
				}

			}
		});
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel restores the default of 1 day 0 hours 0 minutes in both the label and the
				// fields.
				voteTime.setText(String.format("%d天%d小时%d分钟", 1, 0, 0));
				day = 1;
				hour = 0;
				minute = 0;
				popupWindow.dismiss();
			}
		});
	}

	/* 存储Bitmap到应用私有目录 */
	private void savePicture(String fileName, Bitmap bitmap)
	{
		// Writes to the app's private files directory, where MODE_PRIVATE replaces any file with
		// the same name. The JPEG is encoded at quality 100, errors are only printed so the caller
		// carries on, and the stream is closed in finally.
		FileOutputStream fos = null;
		try {
			fos = openFileOutput(fileName, MODE_PRIVATE); /* 打开输出流，获得存储时文件名 */
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos); /*
																 * 进行压缩保存。第一个参数 ，压缩的格式
																 * ，第
																 * 二个参数质量，由于png格式不能处理此参数，一般图片使用这种格式保存第三个参数，表示用于存储的流
																 */
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private String createPhotoFileName() { /* 时间命名存储图片格式 */
		String fileName = "";
		Date date = new Date(System.currentTimeMillis()); // 系统当前时间
		// Names follow the form IMG_yyyyMMdd_HHmmss.jpg, so two saves within the same second share
		// a name and the second replaces the first.
		SimpleDateFormat dateFormat = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss");
		fileName = dateFormat.format(date) + ".jpg";
		return fileName;
	}

	/* 解决图片bitmap过大的问题 */
	private Bitmap getimage(String srcPath) {
		// Decodes in two passes: the first reads only the dimensions, and the second decodes with
		// a sample size from the longer side divided by 400.
		BitmapFactory.Options newOpts = new BitmapFactory.Options();
		// 开始读入图片，此时把options.inJustDecodeBounds 设回true了
		newOpts.inJustDecodeBounds = true;
		Bitmap bitmap = BitmapFactory.decodeFile(srcPath, newOpts);// 此时返回bm为空
		newOpts.inJustDecodeBounds = false;
		int w = newOpts.outWidth;
		int h = newOpts.outHeight;
		float hh = 400f;// 这里设置高度为400f
		float ww = 400f;// 这里设置宽度为400f
		int be = 1;// be=1表示不缩放
		// For example, 3000x2000 gives (int)(3000 / 400) = 7 as inSampleSize, which BitmapFactory
		// may round down to a power of two. A square image matches neither branch and is decoded
		// at full size.
		if (w > h && w > ww) {// 如果宽度大的话根据宽度固定大小缩放
			be = (int) (newOpts.outWidth / ww);
		} else if (w < h && h > hh) {// 如果高度高的话根据高度固定大小缩放
			be = (int) (newOpts.outHeight / hh);
		}
		if (be <= 0)
			be = 1;
		newOpts.inSampleSize = be;// 设置缩放比例
		// 重新读入图片，注意此时已经把options.inJustDecodeBounds 设回false了
		bitmap = BitmapFactory.decodeFile(srcPath, newOpts);
		return compressImage(bitmap);// 压缩好比例大小后再进行质量压缩
	}

	private Bitmap compressImage(Bitmap image) {
		ByteArrayOutputStream baos = null;
		try {
			baos = new ByteArrayOutputStream();
			image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		} catch (Exception e) {
			e.printStackTrace();
		}
		int options = 100;
		// Re-encodes while the JPEG is over 100 KB by integer division, trying quality 100 again
		// and then 90, 80 and so on; if 80 gives 95 KB the loop stops with that encoding. A result
		// of 100 KB plus 1023 bytes already counts as 100 and passes.
		while (baos.toByteArray().length / 1024 > 100) { // 循环判断如果压缩后图片是否大于100kb,大于继续压缩
			baos.reset();// 重置baos即清空baos
			image.compress(Bitmap.CompressFormat.JPEG, options, baos);// 这里压缩options%，把压缩后的数据存放到baos中
			options -= 10;// 每次都减少10
		}
		ByteArrayInputStream isBm = null;
		try {
			isBm = new ByteArrayInputStream(baos.toByteArray());// 把压缩后的数据baos存放到ByteArrayInputStream中
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The compressed bytes are decoded back into a Bitmap, and Publish then saves it with
		// savePicture at quality 100.
		Bitmap bitmap = BitmapFactory.decodeStream(isBm, null, null);// 把ByteArrayInputStream数据生成图片
		return bitmap;
	}

}
