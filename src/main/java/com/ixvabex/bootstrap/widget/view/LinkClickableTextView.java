/*
 * Turns each match of a pattern in the view's current text into a tappable span that reports the
 * tap to a listener. setLink reads getText(), so the text must be set before it is called. It then
 * replaces the text with a Spannable copy and installs LinkMovementMethod so the spans receive
 * clicks.
 */
package com.ixvabex.bootstrap.widget.view;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * リンクをタップ可能なTextView
 * リンク文字列を指定するのみで有効になる
 */
public class LinkClickableTextView extends TextView {

    public LinkClickableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * リンクタップのイベントを受け取るリスナ
     */
    public interface OnLinkClickListener {
        void onLinkClick(LinkClickableTextView targetView);
    }

    /**
     * リンクとする文字列を登録し、リンクタップを処理するリスナをセット
     *
     * @param link     リンクとする文字列（正規表現）
     * @param listener イベントを受け取るリスナ
     */
    public void setLink(String link, final OnLinkClickListener listener) {

        CharSequence text = this.getText();

        // Only parentheses are escaped; every other character keeps its regex meaning. "Terms
        // (PDF)" becomes "Terms \(PDF\)" and matches literally.
        link = link.replace("(", "\\(");
        link = link.replace(")", "\\)");

        Matcher matcher = Pattern.compile(link).matcher(text);
        Spannable spannable = new SpannableString(text);

        while (matcher.find()) {
            int start = matcher.start();
            int end = matcher.end();

            // Every match gets its own Span, and all of them share the same listener.
            spannable.setSpan(new Span(listener), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        this.setText(spannable);
        // Without a movement method such as LinkMovementMethod, ClickableSpan.onClick is not
        // called when the text is tapped.
        this.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private class Span extends ClickableSpan {

        private OnLinkClickListener mListener = null;

        public Span(OnLinkClickListener listener) {
            mListener = listener;
        }

        @Override
        public void onClick(View widget) {
            // With a null listener the span still looks clickable, but a tap does nothing.
            if (null != mListener) {
                // Passes the enclosing LinkClickableTextView rather than the widget argument.
                mListener.onLinkClick(LinkClickableTextView.this);
            }
        }
    }

}
