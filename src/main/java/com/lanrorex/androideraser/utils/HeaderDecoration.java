package com.lanrorex.androideraser.utils;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws a header view in front of the list's first item, in room reserved by the item offsets.
 * While the list scrolls, the header moves at parallax times the list's speed (0 keeps it still,
 * 1 scrolls it with the list) and is clipped at the first item's edge. A shadow of shadowSize
 * pixels is drawn along that edge when shadowSize is above 0.
 */
public class HeaderDecoration extends RecyclerView.ItemDecoration {
    private final View mView;
    private final boolean mHorizontal;
    private final float mParallax;
    private final float mShadowSize;
    private final Paint mShadowPaint;

    public HeaderDecoration(View view, boolean scrollsHorizontally, float parallax, float shadowSize) {
        mView = view;
        mHorizontal = scrollsHorizontally;
        mParallax = parallax;
        mShadowSize = shadowSize;

        if (mShadowSize > 0) {
            mShadowPaint = new Paint();
            mShadowPaint.setShader(mHorizontal
                    ? new LinearGradient(mShadowSize, 0, 0, 0, Color.argb(55, 0, 0, 0), Color.argb(0, 0, 0, 0), Shader.TileMode.CLAMP)
                    : new LinearGradient(0, mShadowSize, 0, 0, Color.argb(55, 0, 0, 0), Color.argb(0, 0, 0, 0), Shader.TileMode.CLAMP));
        } else {
            mShadowPaint = null;
        }
    }

    /**
     * Measures the header against the list: full height for a horizontal list, full width for a
     * vertical one.
     */
    private void measure(RecyclerView parent) {
        if (mHorizontal) {
            mView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.EXACTLY));
        } else {
            mView.measure(View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (parent.getChildAdapterPosition(view) == 0) {
            measure(parent);
            if (mHorizontal) {
                outRect.set(mView.getMeasuredWidth(), 0, 0, 0);
            } else {
                outRect.set(0, mView.getMeasuredHeight(), 0, 0);
            }
        } else {
            outRect.setEmpty();
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(c, parent, state);

        if (mView.getMeasuredWidth() == 0 && mView.getMeasuredHeight() == 0) {
            measure(parent);
        }
        mView.layout(0, 0, mView.getMeasuredWidth(), mView.getMeasuredHeight());

        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (parent.getChildAdapterPosition(child) != 0) continue;

            c.save();
            if (mHorizontal) {
                float left = child.getLeft() - mView.getMeasuredWidth();
                c.clipRect(0, 0, child.getLeft(), parent.getHeight());
                c.translate(left * mParallax, 0);
                mView.draw(c);
                if (mShadowPaint != null) {
                    c.translate(mView.getMeasuredWidth() - mShadowSize + left * (1 - mParallax), 0);
                    c.drawRect(0, 0, mShadowSize, mView.getMeasuredHeight(), mShadowPaint);
                }
            } else {
                float top = child.getTop() - mView.getMeasuredHeight();
                c.clipRect(0, 0, parent.getWidth(), child.getTop());
                c.translate(0, top * mParallax);
                mView.draw(c);
                if (mShadowPaint != null) {
                    c.translate(0, mView.getMeasuredHeight() - mShadowSize + top * (1 - mParallax));
                    c.drawRect(0, 0, mView.getMeasuredWidth(), mShadowSize, mShadowPaint);
                }
            }
            c.restore();
            break;
        }
    }
}
