/*
 * Draws an hourly temperature graph. It draws a smoothed curve through the temperatures with a
 * translucent fill below it, and a colored dot and label on each point. In display mode 1 it adds
 * a dashed line for a second value series, with labels along the bottom. setData stores the
 * weather data, the point count, the mode and pixel sizes from MainActivity.dpSizes, then asks for
 * a redraw. onDraw maps every value onto one shared vertical scale, rebuilds the coordinate lists
 * and paths, and draws them; cyCoords must end with one entry per point because the label loop
 * reads it by index.
 */
package com.ralvinex.cskim.weatherlife23;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;

import app.weather.TemperatureColorEvaluator;

public class DrawLineView extends View {
    Paint fillPaint = new Paint();
    Paint linePaint = new Paint();
    Paint dotPaint = new Paint();
    Paint textPaint = new Paint();

    Path fillPath = new Path();
    Path linePath = new Path();

    /**
     * Holds the list given by setData; until then it is empty and onDraw draws nothing.
     */
    ArrayList<Integer> temps = new ArrayList<>();
    ArrayList<Float> yCoords = new ArrayList<>();
    /**
     * The y of the drawn curve at each point's x, which differs from yCoords because the curve is
     * smoothed.
     */
    ArrayList<Float> cyCoords = new ArrayList<>();
    ArrayList<Float> xCoords = new ArrayList<>();

    /**
     * Number of points to draw; onDraw lowers it to the size of temps when it is larger, and the
     * lowered value stays in the field.
     */
    int pointCount;
    int displayMode;

    float pointSpacing, topOffset, textSize;

    TemperatureColorEvaluator colorEvaluator = new TemperatureColorEvaluator();

    WeatherFetchTask.CurrentWeather weatherData;

    ArrayList<Integer> feelsLikeTemps = new ArrayList<>();
    public DrawLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void _drawHourTemp(Canvas canvas) {
        try { canvas.drawPath(linePath, linePaint); }
        catch(Exception e) { Log.d("kimi","DrawLineView의 drawPath 메소드 에러!! >> "+e.getMessage()); }
    }
    /**
     * Parses the first pointCount entries of weatherData.rainTexts as integers. A parse failure or
     * a short list stops the loop with fewer than pointCount values, and onDraw then skips the
     * dashed series and its range.
     */
    private void loadFeelsLikeTemps(){
        try {
            feelsLikeTemps.clear();
            for (int i = 0; i < pointCount; i++) {
                int value = Integer.parseInt(weatherData.rainTexts.get(i));
                feelsLikeTemps.add(value);
            }
        } catch(Exception e) { e.printStackTrace(); }
    }
    public synchronized void setData(WeatherFetchTask.CurrentWeather weather_data, int pointCount, int displayMode) {
        this.temps = weather_data.hourTempValues;
        this.pointCount = pointCount;
        // Index 0 is the horizontal spacing between points, 1 the top margin and 2 the label text
        // size.
        float[] dpSizes = MainActivity.dpSizes;
        pointSpacing = dpSizes[0];
        topOffset = dpSizes[1];
        textSize = dpSizes[2];
        this.displayMode = displayMode;
        this.weatherData = weather_data;

        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        if(temps.isEmpty()) return;
        else{
            if(pointCount > temps.size()) pointCount = temps.size();
        }

        Typeface typeFace = Typeface.createFromAsset(getResources().getAssets(), "Roboto-Thin.ttf");

        float h = getHeight();
        int maxTemp = Collections.max(temps);
        int minTemp = Collections.min(temps);

        // The second series widens the scale so both lines share one range. With temps 20..30 and
        // the second series 18..31, the scale becomes 18..31.
        if(displayMode == 1){ // 체감온도-> 시간별 기온 점선으로 표시.
            loadFeelsLikeTemps();
            if(feelsLikeTemps.size() >= pointCount) {
                int maxTemp2 = Collections.max(feelsLikeTemps);
                int minTemp2 = Collections.min(feelsLikeTemps);

                if (maxTemp2 > maxTemp) maxTemp = maxTemp2;
                if (minTemp2 < minTemp) minTemp = minTemp2;
            }
        }

        yCoords.clear();
        cyCoords.clear();
        xCoords.clear();
        fillPath.reset();
        linePath.reset();

        // The first point is centred in its own slot; with pointSpacing 100, x runs 50, 150, 250
        // and so on.
        float px = pointSpacing/2f;
        float ey;

        fillPaint.setAntiAlias(true);
        fillPaint.setColor(Color.parseColor("#33f5f5f5"));
        fillPaint.setStyle(Paint.Style.FILL);

        linePaint.setAntiAlias(true);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(4f);

        // A flat range (every temperature equal) counts as one degree, so its points sit at
        // topOffset.
        int tempGap = Math.max(maxTemp - minTemp, 1);

        // The drawable height runs from the top margin down to 10 px above the bottom.
        float lh = h - topOffset - 10f;

        int[] pointColors = new int[pointCount];
        int[] gradColors = colorEvaluator.gradientColors(maxTemp, minTemp);
        for (int i=0; i<pointCount; i++) {
            pointColors[i] = colorFor(colorEvaluator,gradColors,maxTemp,minTemp,temps.get(i));
            // The highest value lands at topOffset and the lowest at topOffset + lh. Example: h
            // 300 and topOffset 40 give lh 250; with range 20..30, a 25° point lands at 40 +
            // 250*5/10 = 165.
            ey = topOffset + lh * (float)(maxTemp - temps.get(i)) / tempGap;
            yCoords.add(ey);
            xCoords.add(px); px += pointSpacing;
        }

        if(displayMode==1){
            if(feelsLikeTemps.size() >= pointCount) {
                _drawFeelsLikeTemps(canvas,h,lh,maxTemp,tempGap);
            }

        }
        // A LinearGradient needs at least two colors. The colors are spread evenly from the first
        // x to the last x, and the points are evenly spaced too, so each point sits on its own
        // color.
        if (pointCount > 1) {
            linePaint.setShader(new LinearGradient(xCoords.get(0), yCoords.get(0), xCoords.get(pointCount-1), yCoords.get(0),
                    pointColors, null, Shader.TileMode.MIRROR));
        }

        // The fill starts at the bottom edge under the first point and closes back down under the
        // last point.
        fillPath.moveTo(xCoords.get(0), h);
        fillPath.lineTo(xCoords.get(0), yCoords.get(0));

        linePath.moveTo(xCoords.get(0), yCoords.get(0));

        float mx = 0f, my = 0f;
        float xa = xCoords.get(0);

        float ya = yCoords.get(0);

        // Each step uses the data point as the control point and ends at the midpoint to the next
        // point. The curve therefore passes through the midpoints and only bends toward the data
        // points.
        for (int i=0; i<pointCount-1; i++) {
            mx = (xCoords.get(i) + xCoords.get(i+1)) / 2f;
            my = (yCoords.get(i) + yCoords.get(i+1)) / 2f;

            fillPath.quadTo(xCoords.get(i), yCoords.get(i), mx, my);
            linePath.quadTo(xCoords.get(i), yCoords.get(i), mx, my);

            // 곡선의 y값을 계산해서 cyCoords에 저장하기.
            // 세 개의 제어점 P0(xa, ya), P1(xCoords[i], yCoords[i]), P2(mx, my)로 정해지는
            // 베지어곡선의 매개변수 t에 대응하는 곡선의 좌표(x, y)를 구하고, x좌표의 값에 따른 y좌표의 값을 계산하여 배열에 저장한다.
            //     -> 그래야 곡선 위 해당 지점에 원을 그리고, 기온을 텍스트로 표시할 수 있다.
            computeCurveY(xa ,xCoords.get(i), mx,
                    ya, yCoords.get(i), my);

            // The midpoint just reached becomes the start point of the next segment's curve.
            xa = mx; ya = my;

        }
        // The control point of the last segment equals its start, so this segment runs straight
        // from the final midpoint to the last point.
        fillPath.quadTo(mx, my, xCoords.get(pointCount-1), yCoords.get(pointCount-1));
        linePath.quadTo(mx, my, xCoords.get(pointCount-1), yCoords.get(pointCount-1));
        // The last point is the segment's end point, so the curve's y there equals yCoords.
        cyCoords.add(yCoords.get(pointCount-1));

        fillPath.lineTo(xCoords.get(pointCount-1), h);

        fillPath.close();

        // The fill is drawn first so the line, dots and labels sit on top of it.
        canvas.drawPath(fillPath, fillPaint);

        _drawHourTemp(canvas);

        dotPaint.setAntiAlias(true);
        dotPaint.setStyle(Paint.Style.FILL);

        textPaint.setAntiAlias(true);
        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        textPaint.setStrokeWidth(1.5f);
        textPaint.setTypeface(typeFace);
        textPaint.setTextSize(textSize);
        textPaint.setTextAlign(Paint.Align.CENTER);

        for (int i = 0; i < pointCount; i++) {
            dotPaint.setColor(pointColors[i]);
            textPaint.setColor(pointColors[i]);

            canvas.drawCircle( xCoords.get(i), cyCoords.get(i), 8f, dotPaint);
            // The label sits 20 px above the dot on the curve, not above the raw data y.
            canvas.drawText(String.valueOf(temps.get(i))+"°", xCoords.get(i), cyCoords.get(i)-20f, textPaint);
        }
    }

    /**
     * Draws a dashed polyline of feelsLikeTemps on the main curve's scale, with each value in
     * parentheses along the bottom edge. It changes textPaint's color, size and stroke width, and
     * onDraw sets these again before drawing its own labels.
     */
    private void _drawFeelsLikeTemps(Canvas canvas, float h, float lh, int maxTemp, int tempGap) {
        Path MyPath = new Path();
        Paint circlePaint = new Paint();

        circlePaint.setColor(Color.parseColor("#aaffffff"));
        circlePaint.setStrokeWidth(5);
        circlePaint.setStyle(Paint.Style.STROKE);
        DashPathEffect dashPathEffect = new DashPathEffect(new float[]{5, 10, 5, 10}, 0);
        circlePaint.setPathEffect(dashPathEffect);

        // Uses the same mapping as onDraw's yCoords, so the dashed line shares the main curve's
        // scale; it is made of straight segments and is not smoothed.
        float ty = topOffset + lh*(maxTemp-feelsLikeTemps.get(0))/(float)tempGap;
        MyPath.moveTo(xCoords.get(0), ty);

        for(int i=1;i < pointCount; i++) {
            ty = topOffset + lh*(maxTemp-feelsLikeTemps.get(i))/(float)tempGap;
            MyPath.lineTo(xCoords.get(i), ty);
        }
        canvas.drawPath(MyPath,circlePaint);

        textPaint.setColor(Color.parseColor("#ffffff"));
        textPaint.setTextSize(textSize - 10);
        textPaint.setStrokeWidth(1f);
        // These labels sit 5 px above the view's bottom edge.
        float y = h - 5;
        for(int i=0;i<pointCount;i++) {
            canvas.drawText("("+ String.valueOf(feelsLikeTemps.get(i)) + "°)", xCoords.get(i), y, textPaint);
        }
    }

    /** 베지어곡선을 얻는다.
     * @param x1 y1 제어점 1
     * @param x2 y2 제어점 2
     * @param x3 y3 제어점 3
     */
    private void computeCurveY(float x1, float x2, float x3, float y1, float y2, float y3)
    {
        // For the first segment x1 equals x2, so t is 0 and y is y1. For later segments x2 lies
        // halfway between x1 and x3, so t is 0.5 and the curve's x at t equals the data point's x.
        // Example: y1 100, y2 200 and y3 150 give 0.25*100 + 0.5*200 + 0.25*150 = 162.5.
        float t = (x2-x1)/(x3-x1);
        float y = (1-t)*(1-t)*y1 + 2*t*(1-t)*y2 + t*t*y3;
        cyCoords.add(y);
    }
    private int colorFor(TemperatureColorEvaluator colorEvaluator, int[] gradColors, int maxTemp, int minTemp, int temp){
       // Turns temp into a fraction, 0 at minTemp and 1 at maxTemp, and asks the evaluator for a
       // color between gradColors[1] and gradColors[0] at that fraction.
       return (int)colorEvaluator.evaluate((temp - minTemp) / (float)(maxTemp - minTemp), gradColors[1], gradColors[0]);
    }

}
