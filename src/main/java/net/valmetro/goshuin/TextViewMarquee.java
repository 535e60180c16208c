/*
 * Can only be built from XML attributes, and it scrolls its one line endlessly by always reporting
 * focus and lifting the repeat limit.
 */
package net.valmetro.goshuin;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * お知らせ表示用。フォーカスが無くても1行の文字を流し続けるTextView
 */
public class TextViewMarquee extends TextView {

    public TextViewMarquee(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 繰り返し回数は無制限
        setMarqueeRepeatLimit(-1);
    }

    // マーキーはフォーカス中にだけ動くので、常にフォーカス中とする
    @Override
    public boolean isFocused() {
        return true;
    }
}
