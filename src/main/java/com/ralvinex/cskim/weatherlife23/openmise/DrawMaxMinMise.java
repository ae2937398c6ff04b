/*
 * setData stores the scale, the bar's ends, a size unit, a gradient type and a flag, then requests
 * a redraw. onDraw draws only when the scale is non-empty and the view has a height. setUpPaint
 * derives every size from that unit, draws the track, maps the bar ends to y positions and passes
 * them to applyGradient. applyGradient asks TemperatureColorEvaluator for colour stops and applies
 * them along the bar. Type 2 values are shown and coloured after rounding and dividing by 1000.
 */
package com.ralvinex.cskim.weatherlife23.openmise;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import app.weather.TemperatureColorEvaluator;

import app.airquality.SeriesData;

/**
 * Draws one vertical bar for the range barMin to barMax on a scale from min to max. A faint
 * full-height track sits behind it, and value labels sit beside both ends.
 */
public class DrawMaxMinMise extends View {
    Paint mLinePaint = new Paint();
    Paint mAreaPaint = new Paint();
    Paint mTextPaint = new Paint();
    Path mAreaPath = new Path();
    Path mLinePath = new Path();
    TemperatureColorEvaluator colorEvaluator;
    Context mContext;
    float minValue;
    float maxValue;
    /**
     * Base unit for drawing: text is 1.4 times it, stroke width 0.5 times it and the label gap 0.4
     * times it.
     */
    float size;
    float barMin;
    float barMax;
    int gradientType;
    boolean useKorDust;

    SeriesData gradientColors;

    public DrawMaxMinMise(Context context, AttributeSet attrs) {
        super(context, attrs);


    }

    private void setUpPaint(Canvas canvas) {


        float txsize = size * 1.4f;
        float lw = size * 0.5f;

        float dx = size * 0.4f;
        mTextPaint.setAntiAlias(true);
        mTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mTextPaint.setStrokeWidth(1.5f);
        mTextPaint.setStrokeWidth(1f);
        mTextPaint.setTextSize(txsize);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setColor(Color.BLACK);

        mLinePaint.setAntiAlias(true);
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setStrokeWidth(lw);
        mLinePaint.setStrokeCap(Paint.Cap.ROUND);
        mLinePaint.setColor(0x22000000);


        mAreaPaint.setAntiAlias(true);
        mAreaPaint.setStyle(Paint.Style.STROKE);
        mAreaPaint.setStrokeWidth(lw);
        mAreaPaint.setStrokeCap(Paint.Cap.ROUND);

        int height = getHeight();
        float width = getWidth();

        // The bar sits one stroke width left of centre, and the labels are drawn to the right of
        // it.
        float xPos = width / 2 - lw;
        float topOffset = txsize;
        float txsizeHalf = txsize / 2;

        // Leaves one text height at the bottom for the lower label, matching the text height left
        // free at the top.
        float tpostop = height - txsize;

        mLinePath.reset();
        mLinePath.moveTo(xPos, topOffset);

        mLinePath.lineTo(xPos, tpostop);
        canvas.drawPath(mLinePath, mLinePaint);


        float topPos;
        float bottomPos;

        // A linear map that puts maxValue at topOffset and minValue at tpostop. For example,
        // height 200 and size 10 give 14 to 186. Then with max 100 and min 0, barMax 50 puts the
        // top at 100 and barMin 20 puts the bottom at 151.6.
        topPos = ((maxValue - barMax) * (tpostop - topOffset)) / (maxValue - minValue) + topOffset;
        bottomPos = ((tpostop - topOffset) * (maxValue - barMin)) / (maxValue - minValue) + topOffset;

        // values shown in the labels and used for the gradient stops
        float maxShown = barMax;
        float minShown = barMin;
        String maxS, minS;
        // For type 2, 1234.6 rounds to 1235 and shows as 1.235. The same scaled values choose the
        // gradient colours.
        if (gradientType == 2) {
            minShown = Math.round(barMin) / 1000f;
            maxShown = Math.round(barMax) / 1000f;
            maxS = maxShown + "";
            minS = minShown + "";

        } else {
            maxS = Math.round(barMax) + "";
            minS = Math.round(barMin) + "";

        }

        applyGradient(xPos, topPos, bottomPos, maxShown, minShown);

        mAreaPath.reset();
        mAreaPath.moveTo(xPos, topPos);
        mAreaPath.lineTo(xPos, bottomPos);

        canvas.drawPath(mAreaPath, mAreaPaint);


        canvas.drawText(maxS, width / 2 + txsizeHalf + dx, topPos, mTextPaint);
        // The upper label's baseline sits on the bar's top, while the lower label is dropped two
        // thirds of a text height so it reads below the bar's end.
        canvas.drawText(minS, width / 2 + txsizeHalf + dx, bottomPos + txsize * 2 / 3, mTextPaint);


    }

    /**
     * The gradient runs from the bar's top to its bottom. With only one stop no new shader is set,
     * so the paint keeps whatever shader it already had.
     */
    private void applyGradient(float xPos, float topPos, float bottomPos, float maxShown, float minShown) {

        gradientColors = colorEvaluator.stopsFor(maxShown, minShown, gradientType, useKorDust);
        if (gradientColors.indices.length > 1)

            mAreaPaint.setShader(new LinearGradient(
                    xPos, topPos, xPos, bottomPos, gradientColors.indices, gradientColors.values, Shader.TileMode.MIRROR));

    }

    @Override
    public void onDraw(Canvas canvas) {

        int height = getHeight();
        // Requiring max above min keeps the divisor of the position map away from zero.
        if (maxValue > minValue && height > 0)
            setUpPaint(canvas);


    }

    /**
     * A fresh evaluator is made on each call, and invalidate triggers the redraw that uses the new
     * values.
     */
    public void setData(Context context, float max, float min, float barMax, float barMin, float siz, int gtype, boolean useKorDust) {
        this.mContext = context;


        maxValue = max;
        minValue = min;
        this.barMax = barMax;
        this.barMin = barMin;

        this.size = siz;
        this.gradientType = gtype;
        this.useKorDust = useKorDust;
        colorEvaluator = new TemperatureColorEvaluator();
        invalidate();

    }
}
