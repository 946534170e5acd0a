/*
 * Stands in for android.support.v7.widget.AppCompatEditText (appcompat-v7, not served here),
 * written from the app's calls: layouts inflate it and VoteChooseActivity casts rows' children to it
 * and reads getText(). It is a plain EditText.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class AppCompatEditText extends EditText {

    public AppCompatEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
