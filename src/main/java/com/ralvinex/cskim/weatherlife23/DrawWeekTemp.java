/*
 * Draws one day's high-low bar. It is a vertical line with rounded ends, placed by highTemp and
 * lowTemp within the maxRange..minRange scale and colored with a gradient between the two end
 * colors. The high label sits above the bar and the low label below it. The values come from the
 * constructor or from setData, and onDraw derives every size from the view height.
 */
package com.ralvinex.cskim.weatherlife23;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import app.weather.TemperatureColorEvaluator;

public class DrawWeekTemp extends View {
    Paint linePaint = new Paint();
    Paint textPaint = new Paint();

    Path linePath = new Path();

    int maxRange, minRange;
    int highTemp, lowTemp;

    TemperatureColorEvaluator colorEvaluator = new TemperatureColorEvaluator();
    /**
     * Reused on each draw: index 0 holds the high's color and index 1 the low's.
     */
    int[] colorVal = new int[2];
    Context context;

    public DrawWeekTemp(Context context, int maxRange, int minRange, int highTemp, int lowTemp) {
        super(context);
        this.context = context;

        this.maxRange = maxRange;
        this.minRange = minRange;
        this.highTemp = highTemp;
        this.lowTemp = lowTemp;
    }

    public DrawWeekTemp(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(Context context, int maxRange, int minRange, int highTemp, int lowTemp) {
        this.context = context;

        this.maxRange = maxRange;
        this.minRange = minRange;
        this.highTemp = highTemp;
        this.lowTemp = lowTemp;
        invalidate();
    }
    @Override
    public void onDraw(Canvas canvas) {
        // An empty or inverted range would divide by zero below, so nothing is drawn.
        if(maxRange <= minRange) return;
        float h = getHeight();
        float w = getWidth();

        // All sizes scale with the height. Example: h 160 gives font 20, text 28, top baseline 34,
        // line width 8, half-width 4 and yGap 160 - 34 - 28 - 8 = 90.
        float fontSize = h / 8f;
        float textHeight = 1.4f * fontSize;
        float baseLineHeight = 1.7f * fontSize;
        float lineWidth = 0.4f * fontSize;
        float lineOffset = lineWidth * 0.5f;

        int[] pointColors = colorEvaluator.gradientColors(maxRange, minRange);

        textPaint.setAntiAlias(true);
        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        textPaint.setStrokeWidth(1.5f);
        Typeface typeFace = Typeface.createFromAsset(getResources().getAssets(), "Roboto-Thin.ttf");
        textPaint.setTypeface(typeFace);
        textPaint.setTextSize(textHeight);
        textPaint.setTextAlign(Paint.Align.CENTER);

        linePaint.setAntiAlias(true);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(lineWidth);
        linePaint.setStrokeCap(Paint.Cap.ROUND);

        float xCoord = w/2.0f;

        float baseY = baseLineHeight;
        float yGap = (h - baseLineHeight - textHeight - 2 * lineOffset);

        // With that yGap and range 10..30, a high of 25 maps to 34 + 90*5/20 = 56.5 and a low of
        // 15 to 34 + 90*15/20 = 101.5.
        float hy = yGap * (maxRange - highTemp) / (float)(maxRange - minRange);
        hy = baseY + hy;

        float ly = yGap * (maxRange - lowTemp) / (float)(maxRange-minRange);
        ly = baseY + ly;

        colorVal[0] = colorFor(colorEvaluator, pointColors, maxRange, minRange, highTemp);
        colorVal[1] = colorFor(colorEvaluator, pointColors, maxRange, minRange, lowTemp);

        if (colorVal.length > 1) {
            // The gradient runs vertically along the bar, from the high's color to the low's
            // color.
            linePaint.setShader(new LinearGradient(xCoord, hy, xCoord, ly,
                    colorVal, null, Shader.TileMode.MIRROR));
        }

        linePath.reset();
        linePath.moveTo(xCoord, hy);
        linePath.lineTo(xCoord, ly);

        canvas.drawPath(linePath,linePaint);

        textPaint.setColor(colorVal[0]);
        // The high label sits 10 px above the bar's rounded top cap; the low label's baseline sits
        // one text height below the bottom cap.
        canvas.drawText(String.valueOf(highTemp)+"°", xCoord, hy-lineOffset-10f,textPaint);
        textPaint.setColor(colorVal[1]);
        canvas.drawText(String.valueOf(lowTemp)+"°", xCoord, ly+textHeight+lineOffset,textPaint);
    }
    private int colorFor(TemperatureColorEvaluator colorEvaluator, int[] gradColors, int maxTemp, int minTemp, int temp){
        // Gives 0 at minTemp and 1 at maxTemp, then takes the color between gradColors[1] and
        // gradColors[0] at that fraction.
        return (int)colorEvaluator.evaluate((temp - minTemp) / (float)(maxTemp - minTemp), gradColors[1], gradColors[0]);
    }

}
