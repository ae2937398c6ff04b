/*
 * Draws a smoothed line chart: a white area under the curve, the curve stroked with a
 * left-to-right colour gradient, and a coloured dot and value label at each point. setData stores
 * the values, with type 2 scaled by 1/1000, and a column width, then requests a redraw. onDraw
 * calls setUpPaint only when the size unit is positive and there are at least two values.
 * setUpPaint recomputes the range, maps the values to screen points and builds both paths from
 * quadratic pieces that meet at midpoints. addBezierDotY finds where the curve actually passes
 * each point's x, so the dots sit on the curve rather than at the raw values.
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

import java.util.ArrayList;
import java.util.Collections;

import app.weather.TemperatureColorEvaluator;

    public class DrawMiseLineView extends View {
        Paint mLinePaint = new Paint();
        Paint mGradientPaint = new Paint();
        Paint mCirclePaint = new Paint();
        Paint mTextPaint = new Paint();
        Path mLinePath = new Path();
        Path mLinePathAlt = new Path();
        TemperatureColorEvaluator mColorEvaluator = new TemperatureColorEvaluator();
        Context mContext;
        /**
         * Values as plotted, already scaled for type 2.
         */
        ArrayList<Float> data = new ArrayList<>();
        /**
         * The curve's y at each point, filled during setUpPaint in point order so its indices
         * match data.
         */
        ArrayList<Float> ydata = new ArrayList<>();
        ArrayList<Float> yAxis = new ArrayList<>();
        ArrayList<Float> xAxis = new ArrayList<>();
        float maxValue;
        float minValue;
        float size;
        int numOfData;
        /**
         * Horizontal spacing between points, taken from chartSize or 7 times the size unit when
         * chartSize is 0.
         */
        float columnWidth;
        float topOffset;
        float textSize;
        int gradientType;
        boolean useKorDust;

        public DrawMiseLineView(Context context, AttributeSet attrs) {
            super(context, attrs);


        }

        private void setUpPaint(Canvas canvas) {

            maxValue = Collections.max(data);
            minValue = Collections.min(data);
            numOfData = data.size();

            int height = getHeight();

            // Cleared on every draw, because onDraw can run many times and the lists are appended
            // to.
            yAxis.clear();
            ydata.clear();
            xAxis.clear();

            mLinePath.reset();
            mLinePathAlt.reset();
            topOffset = size * 1.8f;
            textSize = size * 1.4f;
            // Points sit at the centres of equal columns columnWidth wide, e.g. 70 gives x = 35, 105,
            // 175.
            float xPos = columnWidth / 2;


            mLinePaint.setAntiAlias(true);
            mLinePaint.setStyle(Paint.Style.FILL);
            mLinePaint.setColor(Color.parseColor("#ffffffff"));


            mGradientPaint.setAntiAlias(true);
            mGradientPaint.setStyle(Paint.Style.STROKE);
            mGradientPaint.setStrokeWidth(4f);


            float valDiff = maxValue - minValue;
            if (valDiff == 0) valDiff = 1;   // equal values all sit at topOffset
            // The maximum maps to topOffset and the minimum to height minus 10. For example,
            // height 300 and size 10 give topOffset 18 and endLine 272. With max 80 and min 20,
            // the value 50 then maps to 30 × 272 / 60 + 18 = 154.
            float endLine = height - topOffset - 10;


            int[] gradientColors = new int[numOfData];
            for (int i = 0; i < numOfData; i++) {

                gradientColors[i] = mColorEvaluator.colorFor(data.get(i), gradientType, useKorDust);
                float yPos = ((maxValue - data.get(i)) * (endLine) / valDiff) + topOffset;
                yAxis.add(yPos);
                xAxis.add(xPos);
                xPos = xPos + columnWidth;

            }
            // Starting and ending at the same y makes the colours vary only with x. The null
            // positions spread the colours evenly between the first and last point.
            if (numOfData > 1)
                mGradientPaint.setShader(new LinearGradient(xAxis.get(0), yAxis.get(0), xAxis.get(numOfData - 1), yAxis.get(0), gradientColors, null, Shader.TileMode.MIRROR));

            // The fill path rises from the bottom edge to the first point, follows the curve,
            // drops to the bottom at the last point and closes.
            mLinePath.moveTo(xAxis.get(0), height);

            mLinePath.lineTo(xAxis.get(0), yAxis.get(0));

            mLinePathAlt.moveTo(xAxis.get(0), yAxis.get(0));
            float xc1 = xAxis.get(0), yc1 = yAxis.get(0), xc2 = 0, yc2 = 0;
            // Each piece uses data point i as its control and ends at the midpoint to the next
            // point, so the curve passes through the midpoints, not through the inner data points.
            // For the first point the previous end is the point itself, which gives t = 0 and the
            // raw y.
            for (int i = 0; i < numOfData - 1; i++) {
                xc2 = (xAxis.get(i) + xAxis.get(i + 1)) / 2;
                yc2 = (yAxis.get(i) + yAxis.get(i + 1)) / 2;

                mLinePath.quadTo(xAxis.get(i), yAxis.get(i), xc2, yc2);
                mLinePathAlt.quadTo(xAxis.get(i), yAxis.get(i), xc2, yc2);
                addBezierDotY(xc1, xAxis.get(i), xc2, yc1, yAxis.get(i), yc2);

                xc1 = xc2;
                yc1 = yc2;
            }
            // The control equals the start here, so this last piece is a straight segment ending
            // exactly on the last point.
            mLinePath.quadTo(xc2, yc2, xAxis.get(numOfData - 1), yAxis.get(numOfData - 1));
            mLinePathAlt.quadTo(xc2, yc2, xAxis.get(numOfData - 1), yAxis.get(numOfData - 1));
            // The curve ends on the last point, so its dot uses the mapped value directly.
            ydata.add(yAxis.get(numOfData - 1));
            mLinePath.lineTo(xAxis.get(numOfData - 1), height);
            mLinePath.close();

            canvas.drawPath(mLinePath, mLinePaint);

            try {

                if (mLinePathAlt != null && mGradientPaint != null)
                    canvas.drawPath(mLinePathAlt, mGradientPaint);
            } catch (Exception ex) {

                ex.printStackTrace();
            }


            /*Text*/

            mCirclePaint.setAntiAlias(true);
            mCirclePaint.setStyle(Paint.Style.FILL);

            mTextPaint.setAntiAlias(true);
            mTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            mTextPaint.setStrokeWidth(1.5f);
            mTextPaint.setTextSize(textSize);
            mTextPaint.setTextAlign(Paint.Align.CENTER);
            mTextPaint.setColor(Color.BLACK);

            float xPos1;
            for (int i = 0; i < numOfData; i++) {
                mCirclePaint.setColor(gradientColors[i]);
                xPos1 = xAxis.get(i);
                // Dots have an 8 px radius, and each label's baseline sits 20 px above its dot.
                canvas.drawCircle(xPos1, ydata.get(i), 8, mCirclePaint);
                String str;
                // Type 2 prints the scaled value in full, such as 1.235, while other types are
                // rounded to whole numbers.
                if (gradientType == 2) {
                    str = "" + data.get(i);

                } else
                    str = "" + Math.round(data.get(i));
                canvas.drawText(str, xPos1, ydata.get(i) - 20, mTextPaint);
            }


        }

        private void setValues(ArrayList<Float> values) {
            // Type 2 rounds and divides by 1000, e.g. 1234.6 becomes 1.235. Other types keep a
            // copy of the caller's list, which the next setData clears.
            if (gradientType == 2) {
                for (float val : values) {
                    data.add(Math.round(val) / 1000f);
                }

            } else
                data = new ArrayList<>(values);
        }

        /**
         * A chartSize of 0 falls back to 7 times siz, so siz 10 gives 70 px columns.
         */
        public void setData(Context context, ArrayList<Float> values, float siz, float chartSize, int gtype, boolean useKorDust) {
            this.mContext = context;
            this.size = siz;
            if (chartSize == 0)
                this.columnWidth = siz * 7;
            else this.columnWidth = chartSize;

            this.data.clear();
            this.gradientType = gtype;
            this.useKorDust = useKorDust;
            this.setValues(values);
            invalidate();

        }

        /**
         * Evaluates a quadratic Bézier at the parameter t that matches x1's share of the span.
         * With equal columns the point lies midway between the midpoints, so t = 0.5 and y0 100,
         * y1 60, y2 80 give 25 + 30 + 20 = 75.
         */
        private void addBezierDotY(float x0, float x1, float x2,
                                   float y0, float y1, float y2) {
            float t = (x1 - x0) / (x2 - x0);
            float a = (1.0f - t) * (1.0f - t);
            float b = 2 * (1.0f - t) * t;
            float c = t * t;
            float y = a * y0 + b * y1 + c * y2;
            ydata.add(y);
        }

        @Override
        public void onDraw(Canvas canvas) {

            // Two points are needed to have at least one curve piece and a gradient with two
            // colours.
            if (size > 0 && data.size() > 1)
                setUpPaint(canvas);


        }
    }
