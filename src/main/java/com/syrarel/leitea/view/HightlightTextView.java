/*
 * Renders text marked with <u>...</u> and <b>...</b>. setText removes the markers and turns each
 * <u> range into a tappable underlined span that reports its text to a callback, and each <b>
 * range into bold. Once setUnderlineColor has created a paint, draw first rules horizontal lines
 * across the view. The lines are spaced by the extra line spacing given to setLineSpacing, and the
 * text is drawn over them.
 */
package com.syrarel.leitea.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.syrarel.leitea.util.StyleUtil;

/**
 * 
 * 实现蜜笔技术
 * 
 */
public class HightlightTextView extends TextView {

	/**
	 * Receives the inner text of a <u> range when the user taps it.
	 */
	public interface HightlightTextViewCallback {
		void onGlossaryHighlighted(HightlightTextView textView, String glossary);
	}

	/**
	 * Extra line spacing in pixels from setLineSpacing, reused as the gap between ruled lines.
	 * When it is 0 or less, no lines are drawn.
	 */
	private float mPaintSpacing;

	private int mUnderlineColor;

	private Paint mPaint;

	/**
	 * Size of the per-kind tag arrays in checkTextSpan, which bounds how many <u> pairs or <b>
	 * pairs one text can hold.
	 */
	private final int HIGHLIGHT_TEXTVIEW_TAGS_MAX = 100;

	private HightlightTextViewCallback mHightlightTextViewCallback;

	/**
	 * Span支持
	 */
	private class GlossarySpan extends ClickableSpan implements OnClickListener {

		String mGlossary;

		public GlossarySpan(String glossary) {
			mGlossary = glossary;
		}

		@Override
		public void onClick(View view) {
			if (mHightlightTextViewCallback != null) {
				mHightlightTextViewCallback.onGlossaryHighlighted(HightlightTextView.this,
						mGlossary);
			}
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			ds.setColor(StyleUtil.getLearnPageLinkTextColor());
			ds.setUnderlineText(true);
		}

	}

	public HightlightTextView(Context context) {
		super(context);

		initView(context);
	}

	public HightlightTextView(Context context, AttributeSet attrs) {
		super(context, attrs);

		initView(context);
	}

	public HightlightTextView(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		initView(context);
	}

	/**
	 * The paint is created only on the first call, so later calls store a new color but the lines
	 * keep the first one.
	 */
	public void setUnderlineColor(int color) {
		mUnderlineColor = color;

		if (mPaint == null) {
			mPaint = new Paint();
			mPaint.setAntiAlias(true);
			mPaint.setColor(mUnderlineColor);
			mPaint.setStrokeWidth(1);
		}
	}

	private void initView(Context context) {
	}

	public void setHightlightTextViewCallback(
			HightlightTextViewCallback hightlightTextViewCallback) {
		mHightlightTextViewCallback = hightlightTextViewCallback;
	}

	/**
	 * Overloads rather than overrides TextView.setText(CharSequence), so only calls whose argument
	 * is typed String reach the tag parsing. LinkMovementMethod routes taps to the spans, and the
	 * highlight color tints a span while it is pressed.
	 */
	public void setText(String text) {
		super.setText(checkTextSpan(text));
		setMovementMethod(LinkMovementMethod.getInstance());
		setHighlightColor(0xFF888888);
	}

	private SpannableString checkTextSpan(String text) {
		int start, end;
		String suffix = "<u>";
		String endfix = "</u>";

		int[] glossaryTagsStart = new int[HIGHLIGHT_TEXTVIEW_TAGS_MAX];
		int[] glossaryTagsEnd = new int[HIGHLIGHT_TEXTVIEW_TAGS_MAX];
		String[] glossaryTagsText = new String[HIGHLIGHT_TEXTVIEW_TAGS_MAX];
		int glossaryTagCount = 0;

		String boldfix = "<b>";
		String boldendfix = "</b>";
		int[] boldTagsStart = new int[HIGHLIGHT_TEXTVIEW_TAGS_MAX];
		int[] boldTagsEnd = new int[HIGHLIGHT_TEXTVIEW_TAGS_MAX];
		String[] boldTagsText = new String[HIGHLIGHT_TEXTVIEW_TAGS_MAX];
		int boldTagCount = 0;

		// Strip <u> and <b> tags one at a time, earliest first, recording their ranges
		while (true) {

			// Each pass searches from the start of the already-stripped text, so it finds the
			// earliest opening tag still left.
			int startU = text.indexOf(suffix, 0);

			int startBold = text.indexOf(boldfix, 0);

			int type = 0;

			// Type 1 means <u> and type 2 means <b>; whichever opens first is handled. When
			// neither is present, the loop ends.
			if (startU != -1 && startBold != -1) {
				if (startU < startBold) {
					type = 1;
				} else {
					type = 2;
				}
			} else if (startU != -1) {
				type = 1;
			} else if (startBold != -1) {
				type = 2;
			}

			if (type == 1) {
				start = text.indexOf(suffix, 0);
				// Takes the first </u> anywhere in the text as the closing tag. When there is
				// none, parsing stops and any remaining tags stay in the text.
				end = text.indexOf(endfix, 0);
				if (end != -1) {
					// Earlier recorded ranges may end after this tag, so their ends are moved to
					// account for the 7 characters about to be removed.
					shiftTagEnds(glossaryTagsEnd, glossaryTagCount, start, end);
					shiftTagEnds(boldTagsEnd, boldTagCount, start, end);
					glossaryTagsStart[glossaryTagCount] = start;
					// After dropping the 3-character opening tag, the inner text runs from start
					// to end - 3. For example, "a<u>bc</u>d" gives start 1 and end 6, so the range
					// 1..3 covers "bc" in "abcd".
					glossaryTagsEnd[glossaryTagCount] = end - 3;
					glossaryTagsText[glossaryTagCount] = text.substring(start + 3, end);
					glossaryTagCount++;
					// start + 3 skips "<u>" and end + 4 skips "</u>". The resulting text is what
					// later indexOf calls and span offsets refer to.
					text = text.substring(0, start) + text.substring(start + 3, end)
							+ text.substring(end + 4);
				} else {
					break;
				}
			} else if (type == 2) {
				start = text.indexOf(boldfix, 0);
				end = text.indexOf(boldendfix, 0);
				if (end != -1) {
					// The same end shifting as for <u>, since "<b>" and "</b>" have the same
					// lengths.
					shiftTagEnds(glossaryTagsEnd, glossaryTagCount, start, end);
					shiftTagEnds(boldTagsEnd, boldTagCount, start, end);
					boldTagsStart[boldTagCount] = start;
					boldTagsEnd[boldTagCount] = end - 3;
					boldTagsText[boldTagCount] = text.substring(start + 3, end);
					boldTagCount++;
					text = text.substring(0, start) + text.substring(start + 3, end)
							+ text.substring(end + 4);
				} else {
					break;
				}
			} else {
				break;
			}
		}

		SpannableString textSpan = new SpannableString(text);
		int count = 0, gstart, gend, bstart, bend;
		String gtext;
		while (count < glossaryTagCount) {
			gstart = glossaryTagsStart[count];
			gend = glossaryTagsEnd[count];
			gtext = glossaryTagsText[count];
			GlossarySpan span = new GlossarySpan(gtext);
			// EXCLUSIVE_EXCLUSIVE keeps the span from growing if text is later inserted at its
			// edges.
			textSpan.setSpan(span, gstart, gend, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			count++;
		}

		count = 0;
		while (count < boldTagCount) {
			bstart = boldTagsStart[count];
			bend = boldTagsEnd[count];
			StyleSpan styleSpan = new StyleSpan(Typeface.BOLD);
			textSpan.setSpan(styleSpan, bstart, bend, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			count++;
		}

		return textSpan;
	}

	/**
	 * Adjusts recorded ends after removing an opening tag at start and a closing tag at end, both
	 * in pre-removal indices. Ends at or past the closing tag lose all 7 characters; ends inside
	 * lose the 3 of the opening tag, clamped to start. Starts need no change because every
	 * recorded start lies before this tag. Example: an outer end of 12, with a tag removed at
	 * start 2 and end 5, becomes 5.
	 */
	private static void shiftTagEnds(int[] ends, int count, int start, int end) {
		for (int i = 0; i < count; i++) {
			if (ends[i] >= end + 4) {
				ends[i] -= 7;
			} else if (ends[i] > start) {
				ends[i] = Math.max(start, ends[i] - 3);
			}
		}
	}

	@Override
	public void setLineSpacing(float add, float mult) {
		super.setLineSpacing(add, mult);

		// Keeps the additive spacing for the ruled lines; the multiplier is not used for them.
		mPaintSpacing = add;
	}

	@Override
	public void draw(Canvas canvas) {
		if (mPaint != null) {
			Paint.FontMetrics metrics;
			float x, y;
			float height;
			float spacing;
			float xm, ym;

			x = 0;

			metrics = getPaint().getFontMetrics();
			// One text line's height is ascent + descent + leading, taken as absolute values
			// because ascent is negative.
			height = Math.abs(metrics.ascent) + Math.abs(metrics.descent)
					+ Math.abs(metrics.leading);
			spacing = mPaintSpacing;
			xm = getWidth();
			ym = getHeight();

			// The first rule sits half the gap below one text line's height. For height 20 and
			// spacing 30, rules fall at 25, 55, 85 and so on while y stays within the view height.
			y = height + (spacing - height) / 2.0f;
			while (spacing > 0 && y <= ym) {
				canvas.drawLine(x, y, x + xm, y, mPaint);
				y += spacing;
			}
		}

		// Called after the rules are drawn so the text paints over them.
		super.draw(canvas);
	}
}
