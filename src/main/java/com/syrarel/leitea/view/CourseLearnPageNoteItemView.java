/*
 * Builds the editable note block of a lesson page: an EditText that fills a RelativeLayout of
 * fixed minimum height, with a delete icon pinned to its bottom-right corner. The note text is
 * trimmed, copied into the section's LessonNoteTextItem and reported through the callback on four
 * paths: every text change, the keyboard's Done action, loss of focus (unless delete was pressed)
 * and delete. mNoteEditText is set only inside onSectionItemLayout, so startNoteEdit, stopNoteEdit
 * and isNoteEditing need layout to have run first. Delete asks for confirmation only when the
 * trimmed note is not empty.
 */
package com.syrarel.leitea.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrarel.leitea.R;
import com.syrarel.leitea.model.view.LessonNoteTextItem;
import com.syrarel.leitea.util.MetrisUtil;
import com.syrarel.leitea.util.StyleUtil;

public class CourseLearnPageNoteItemView extends CourseLearnPageItemView {

	/**
	 * Called each time the note text has been copied into the item, with this view as argument, so
	 * the listener can store the change.
	 */
	public interface CourseLearnPageNoteItemViewCallback {
		void onCourseLearnPageNoteConfirmed (CourseLearnPageNoteItemView courseLearnPageNoteItemView);
	}
	
	/**
	 * Minimum height of the note box, converted to pixels through MetrisUtil.dip2Pixel during
	 * layout.
	 */
	private static final int LEARN_NOTE_ITEM_HEIGHT_DIP = 80;
	
	/**
	 * Used for both the width and the height of the square delete icon.
	 */
	private static final int LEARN_NOTE_DELETE_HEIGHT_DIP = 32;
	private boolean isDel = false;
	private CourseLearnPageNoteItemViewCallback mCourseLearnPageNoteItemViewCallback;
	/**
	 * Stays null until onSectionItemLayout assigns it, so the public edit methods below need
	 * layout to have run first.
	 */
	private EditText mNoteEditText;

	public CourseLearnPageNoteItemView(Context context) {
		super(context);
	}
	
	public CourseLearnPageNoteItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onSectionItemLayout() {setOrientation (VERTICAL);
		
		// The cast throws ClassCastException unless the section item really is a
		// LessonNoteTextItem.
		final LessonNoteTextItem lessonNoteTextItem = (LessonNoteTextItem) getLessonSectionItem ();
		
		final RelativeLayout lessonNoteLayout = new RelativeLayout (mContext);
		
		LinearLayout.LayoutParams lessonNoteLayoutLayoutParam = new LinearLayout.LayoutParams (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lessonNoteLayoutLayoutParam.setMargins (StyleUtil.getLearnPageMargin (), 0, StyleUtil.getLearnPageMargin (), 0);
		
		lessonNoteLayout.setMinimumHeight (MetrisUtil.dip2Pixel (mContext, LEARN_NOTE_ITEM_HEIGHT_DIP));
		
		
		lessonNoteLayout.setLayoutParams (lessonNoteLayoutLayoutParam);
		addView (lessonNoteLayout);
		
		final EditText noteEditText = new EditText (mContext);
		noteEditText.setText (lessonNoteTextItem.getText());
		noteEditText.setTextColor (StyleUtil.getLearnPageTextColor ());
		noteEditText.setTextSize (TypedValue.COMPLEX_UNIT_SP, StyleUtil.getLearnPageTextSize ());
		noteEditText.setGravity (Gravity.LEFT | Gravity.TOP);
		// Gives the keyboard a Done key, which fires the editor action listener set further down.
		noteEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
		noteEditText.setPadding(8, 20, 8, 8);
		noteEditText.setBackgroundResource (R.drawable.course_learn_note_background);
		
		// Filling the parent lets the edit box take the RelativeLayout's minimum height.
		RelativeLayout.LayoutParams noteEditTextLayoutParam = new RelativeLayout.LayoutParams (RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		
		noteEditText.setLayoutParams (noteEditTextLayoutParam);
		
		lessonNoteLayout.addView (noteEditText);
		
		ImageView deleteView = new ImageView (mContext);
		deleteView.setImageResource (R.drawable.course_learn_note_delete);

		RelativeLayout.LayoutParams deleteViewLayoutParam = new RelativeLayout.LayoutParams (MetrisUtil.dip2Pixel (mContext, LEARN_NOTE_DELETE_HEIGHT_DIP), MetrisUtil.dip2Pixel (mContext, LEARN_NOTE_DELETE_HEIGHT_DIP));
		// Added after the EditText, so the RelativeLayout draws the icon on top of the edit box in
		// its bottom-right corner.
		deleteViewLayoutParam.addRule (RelativeLayout.ALIGN_PARENT_BOTTOM);
		deleteViewLayoutParam.addRule (RelativeLayout.ALIGN_PARENT_RIGHT);
		deleteView.setPadding(10, 10, 5, 5);
		deleteView.setLayoutParams (deleteViewLayoutParam);
		lessonNoteLayout.addView (deleteView);
		
		deleteView.setOnClickListener (new View.OnClickListener() { @Override public void onClick(View v) {
			// Set before anything else, so focus changes caused by the dialog or by clearing no
			// longer save through the focus listener.
			isDel = true;	
			String noteText = noteEditText.getText().toString().trim();
			// Only a note with non-blank text asks for confirmation; a whitespace-only note is
			// cleared straight away.
			if (noteText.length() > 0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setMessage(R.string.course_menu_notes_delete_dialog_message);
				builder.setPositiveButton(R.string.dialog_confirm,
						new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Clearing the text first means the item gets an empty string;
								// this setText also runs the text watcher, which saves and
								// notifies as well.
								noteEditText.setText("");
								LessonNoteTextItem lessonNoteTextItem = (LessonNoteTextItem) getLessonSectionItem ();
								lessonNoteTextItem.setText (mNoteEditText.getText().toString().trim());	
								
								if (mCourseLearnPageNoteItemViewCallback != null) {
									mCourseLearnPageNoteItemViewCallback.onCourseLearnPageNoteConfirmed (CourseLearnPageNoteItemView.this);
								}
								InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(noteEditText.getWindowToken(), 0); 
							}
						});
				builder.setNegativeButton(R.string.dialog_cancel,
						new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Cancelling leaves both the text and the item unchanged.
								dialog.dismiss();
							}
						});
				builder.create().show();
			} else {
				noteEditText.setText("");
				LessonNoteTextItem lessonNoteTextItem = (LessonNoteTextItem) getLessonSectionItem ();
				lessonNoteTextItem.setText (mNoteEditText.getText().toString().trim());		
				
				if (mCourseLearnPageNoteItemViewCallback != null) {
					mCourseLearnPageNoteItemViewCallback.onCourseLearnPageNoteConfirmed (CourseLearnPageNoteItemView.this);
				}
				InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(noteEditText.getWindowToken(), 0); 
			}
		
		}});

		// Done saves, notifies, drops focus and hides the keyboard; returning false leaves the
		// action unconsumed, so default IME handling still runs.
		noteEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {  
		    @Override  
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {  
		        
				LessonNoteTextItem lessonNoteTextItem = (LessonNoteTextItem) getLessonSectionItem ();
		        lessonNoteTextItem.setText (mNoteEditText.getText().toString().trim());
		        
		        if (mCourseLearnPageNoteItemViewCallback != null) {
		    		mCourseLearnPageNoteItemViewCallback.onCourseLearnPageNoteConfirmed (CourseLearnPageNoteItemView.this);
		    	}
		    	
		    	noteEditText.setPressed(false);
		    	noteEditText.setSelected(false);
		    
		    	stopNoteEdit ();
		        
		        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE); 
		        imm.hideSoftInputFromWindow(noteEditText.getWindowToken(), 0); 
		        
		        return false;  
		    }
		});
		
		mNoteEditText = noteEditText;
		
		noteEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Losing focus saves the note, but not once the delete button has set isDel.
				if (!hasFocus && !isDel) {
					LessonNoteTextItem lessonNoteTextItem = (LessonNoteTextItem) getLessonSectionItem ();
					lessonNoteTextItem.setText (mNoteEditText.getText().toString().trim());
					if (mCourseLearnPageNoteItemViewCallback != null) {
						mCourseLearnPageNoteItemViewCallback.onCourseLearnPageNoteConfirmed (CourseLearnPageNoteItemView.this);
					}
				}
			}
		});
		// Attached after the initial setText, so loading the stored note does not trigger a save.
		noteEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Notes are limited to 500 characters; characters beyond the limit are dropped from the inserted text
			if(s.toString().length()>500){
				String text = s.toString();
				// Example: pasting 10 characters at start 100 gives 505 characters, end is 110 and
				// cut is max(100, 110 - 5) = 105, so text 0..105 plus 110..505 is kept, 500
				// characters, with the cursor at 105. If the overflow exceeds the inserted count,
				// cut falls back to start and the whole insertion is dropped.
				int end = start + count;
				int cut = Math.max(start, end - (text.length() - 500));
				// This setText calls the watcher again; the nested call sees the shortened text
				// and goes on to save it.
				noteEditText.setText(text.substring(0, cut) + text.substring(end));
				noteEditText.setSelection(Math.min(cut, noteEditText.length()));
			}
				
				// Runs on every change, so the callback fires once per keystroke as well as on the
				// other save paths.
				LessonNoteTextItem lessonNoteTextItem = (LessonNoteTextItem) getLessonSectionItem ();
				lessonNoteTextItem.setText (mNoteEditText.getText().toString().trim());
				if (mCourseLearnPageNoteItemViewCallback != null) {
					mCourseLearnPageNoteItemViewCallback.onCourseLearnPageNoteConfirmed (CourseLearnPageNoteItemView.this);
				}
				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}

		});

	}
	
	public void startNoteEdit () {
		mNoteEditText.requestFocus ();
		
	}
	
	public void stopNoteEdit () {
		mNoteEditText.clearFocus ();
		
	}
	
	public boolean isNoteEditing () {
		// True while the edit box holds focus, which startNoteEdit requests and stopNoteEdit or
		// the Done key clears.
		return mNoteEditText.hasFocus ();
	}
	
	public void setCourseLearnPageNoteItemViewCallback (CourseLearnPageNoteItemViewCallback courseLearnPageNoteItemViewCallback) {
		mCourseLearnPageNoteItemViewCallback = courseLearnPageNoteItemViewCallback;
	}

}
