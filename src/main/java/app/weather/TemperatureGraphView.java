package app.weather;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Line graph of up to six temperatures, one column per value. It draws a filled area under the
 * line, a gradient stroke, a dot and a label per point.
 */
public class TemperatureGraphView extends View
{
    Context context;
    Paint paint;
    Paint paint2;
    Paint paint3;
    Paint paint4;
    Path path;
    Path path2;
    ArrayList < Integer > values = new ArrayList< Integer >();
    ArrayList < Float > yPositions = new ArrayList< Float >();
    ArrayList < Float > xPositions = new ArrayList< Float>();
    TemperatureColorEvaluator colorEva;
    int baseSize, maxValue, minValue;
    float topPadding, textSize, columnWidth;

    public TemperatureGraphView(Context paramContext, ArrayList<Integer> values, int baseSize)
    {
        super(paramContext);
        this.paint = new Paint();
        this.paint2 = new Paint();
        this.paint3 = new Paint();
        this.paint4 = new Paint();
        this.path = new Path();
        this.path2 = new Path();
        this.colorEva = new TemperatureColorEvaluator();
        this.context = paramContext;
        // Keeps the caller's list itself, so changes to it show at the next draw.
        this.values = values;
        this.baseSize = baseSize;
    }

    private void drawGradientLine(Canvas paramCanvas, int[] colors, int arraysLength)
    {
        try
        {
            //Some UI properties must be set before drawing to canvas
            if(colors.length > 1)
            {
                // LinearGradient needs at least two colours. With a single value the paint keeps
                // whatever shader it already had. The gradient runs horizontally from the first to
                // the last point.
                this.paint3.setShader(new LinearGradient(xPositions.get(0), yPositions.get(0),
                                                        xPositions.get(arraysLength - 1), yPositions.get(0),
                                                        colors, null,Shader.TileMode.MIRROR));
            }

            //좌표를 따라서 다시 한번 그려준다.
            paramCanvas.drawPath(this.path2, this.paint3);
        }
        catch (Exception e)
        {
            Log.d("kimi", "TemperatureGraphView의 drawGradientLine 메소드 에러!! >> " + e.getMessage());
        }
    }

    @Override
    public void onDraw(Canvas paramCanvas)
    {
        if((!this.values.isEmpty()) && this.baseSize > 0)
        {
            this.maxValue = Collections.max(this.values);
            this.minValue = Collections.min(this.values);

            int valueCount = values.size();
            // Only the first six values are drawn, but max and min above cover every value, so
            // hidden values still affect the vertical scale.
            if(valueCount > 6)
            {
                valueCount = 6;
            }

            //Asset 폴더에 Roboto-Thin.ttf 폰트를 복사한다.
            Typeface roboto = Typeface.createFromAsset(getResources().getAssets(), "Roboto-Thin.ttf");

            float w = getWidth(), h = getHeight();
            float canvasPadding = 10;
            // For example, a width of 600 gives columns of 102.
            float width = w / 6 + 2;

            yPositions.clear();
            xPositions.clear();

            path.reset();
            path2.reset();

            this.columnWidth = width;

            // Space above the highest point for its label.
            this.topPadding = (this.baseSize * 2.0f);
            this.textSize = (this.baseSize * 1.6f);

            // 각 열의 가운데에서 시작한다.
            float startPoint = width / 2;

            //그래프(Line) 설정
            this.paint.setAntiAlias(true); //안티알리아싱
            this.paint.setColor(Color.parseColor("#33f5f5f5")); //배경색
            this.paint.setStyle(Paint.Style.FILL);

            this.paint2.setAntiAlias(true);
            this.paint2.setStyle(Paint.Style.FILL);

            this.paint3.setAntiAlias(true);
            this.paint3.setStyle(Paint.Style.STROKE);
            this.paint3.setStrokeWidth(4.0f); //선 넓이

            this.paint4.setAntiAlias(true);
            this.paint4.setStyle(Paint.Style.FILL_AND_STROKE);
            this.paint4.setStrokeWidth(1.5f); //선 넓이

            int tempArraysColors[] = new int[valueCount];
            int tempMaxValue = this.maxValue;
            int tempMinValue = this.minValue;
            // Equal values give a zero range; 1 keeps them on one line at the top instead of NaN.
            int intervalTemp = Math.max(tempMaxValue - tempMinValue, 1);

            float tempCanvasHeight = h - topPadding - canvasPadding; //y 좌표값 설정범위를 정하여 상대적인 비율로 온도 라인의 교란을 막는다.

            int[] gradient = colorEva.gradientColors(tempMaxValue, tempMinValue);

            for(int i = 0; i < valueCount; i++)
            {
                int temp = values.get(i);

                //tempArrays 에서 온도에 따른 색상값을 등록한다.
                tempArraysColors[i] = interpolateColor(colorEva, gradient, this.maxValue, this.minValue, temp);

                // For example, max 20, min 10, height 300 and baseSize 10 give topPadding 20 and
                // range 270. Temp 15 then lands at 20 + 135 = 155, max at 20 and min at 290.
                float tempY = (topPadding + ((this.maxValue - temp) * tempCanvasHeight)/intervalTemp); //tempY 는 Top 좌표부터의 거리로 생각하면 된다. 높을수록 tempY 가 작아지고 낮을수록 tempY 가 커진다.

                this.yPositions.add(tempY);
                this.xPositions.add((startPoint));

                startPoint += this.columnWidth;
            }

            // The fill path starts at the bottom under the first point, follows the points, and
            // drops to the bottom under the last point. path2 holds only the line.
            path.moveTo(xPositions.get(0), h);
            path.lineTo(xPositions.get(0), yPositions.get(0));

            path2.moveTo(xPositions.get(0), yPositions.get(0));

            for(int i = 1; i < valueCount; i++)
            {
                path.lineTo(xPositions.get(i), yPositions.get(i));
                path2.lineTo(xPositions.get(i), yPositions.get(i));
            }

            path.lineTo(xPositions.get(valueCount - 1), h);
            path.close();

            //Send to canvas
            paramCanvas.drawPath(this.path, this.paint);
            // Drawn after the fill so the line sits on top. Dots and labels come next, on top of
            // both.
            this.drawGradientLine(paramCanvas, tempArraysColors, valueCount);

            for (int i = 0; i < valueCount; i++)
            {
                this.paint2.setColor(tempArraysColors[i]);
                this.paint4.setColor(tempArraysColors[i]);
                paramCanvas.drawCircle(xPositions.get(i), yPositions.get(i), 8, this.paint2);

                //Text 를 그리기 위한 세팅
                this.paint4.setTypeface(roboto);
                this.paint4.setTextSize(textSize);
                this.paint4.setTextAlign(Paint.Align.CENTER);

                // The label sits 20 px above its dot.
                paramCanvas.drawText(String.valueOf(values.get(i)) + "°",
                                     xPositions.get(i), yPositions.get(i) - 20, this.paint4);
            }
        }
    }


    /**
     * Maps temp to a fraction of the min-to-max range. min gives gradient[1], the min colour, and
     * max gives gradient[0]. For example, min 10, max 20 and temp 15 give a 0.5 blend. A zero
     * range counts as 1, so equal values give the min colour.
     */
    private int interpolateColor(TemperatureColorEvaluator tempColorEvaluator, int[] gradient, int maxTempOfRange, int minTempOfRange, int temp)
    {
        //온도에 따른 색상값을 리턴한다.
        //배열이 현재온도에 따른 색상값을 넣으려면, 범위를 정해야 한다.
        //온도를 그 범위 값에 비례해서 계산해야 한다.
        return (Integer)tempColorEvaluator.evaluate((float)(temp - minTempOfRange) / Math.max(maxTempOfRange - minTempOfRange, 1), gradient[1], gradient[0]);
    }
}
