/*
 * Draws a sun path as an upper arc: a grey arc, a yellow-to-white gradient from the sun to the
 * arc's end, a tilted weather icon and a sun icon. Callers first set positions through
 * setPointAngle, which takes a percent, and setForecast, which maps 0 to 180 onto the arc. onDraw
 * then lays out the arc from the view size and uses pointOnArc to place both icons. Positions
 * along the arc run from 0 at its left end to 160 at its right; out-of-range inputs become 170,
 * which lies past the end.
 */
package com.ralvinex.cskim.weatherlife23;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;

public class SemiCircleView extends View {

    /**
     * Android's drawArc measures clockwise from 3 o'clock, so 190 with a 160 sweep covers the top
     * of the circle, from 10 degrees above the left end to 10 degrees above the right end.
     */
    int startAngle = 190; // 0 =12시방향, 180 = 6시방향
    int sweepAngle = 160;
    int padding = 10;
    Paint arcPaint = new Paint();
    Paint gradientPaint = new Paint();
    RectF arcRect = new RectF();
    /**
     * Stays 0 until setPointAngle runs; any value above 160 hides the sun and the gradient in
     * onDraw.
     */
    float pointAngle; // 해 아이콘의 각도를 계산한다
    float iconAngle; // 현재 날씨 아이콘의 각도를 계산 한다
    int[] iconInfo;
    android.content.Context context;

    public SemiCircleView(android.content.Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    // 아크에서 각도에 따른 점의 좌표를 반환 한다
    private Point pointOnArc (int centerX, int centerY, int rr, float angle){
        Point point = new Point();

        // Converts an arc position to screen coordinates. Angle 0 gives stopAngle 10, so x = cx -
        // r*cos10 and y = cy - r*sin10, the arc's left end; angle 160 gives 170, the mirrored
        // right end.
        float stopAngle = startAngle - 180 + angle;
        double radian = Math.PI / 180.0 * stopAngle;
        int x = (int) Math.round(centerX - rr * Math.cos(radian));
        int y = (int) Math.round(centerY - rr * Math.sin(radian));
        point.x = x;
        point.y = y;
        return point;
    }

    // 해아이콘을 그린다
    void drawSun (Canvas canvas, int r, int left, int top){
        Point sunPoint = pointOnArc(left + r, top + r, r, pointAngle);

        // The sun drawable is looked up by name from the shared icon prefix, scaled to 80 by 80,
        // and shifted by half that size so its centre sits on the arc.
        int resId = context.getResources().getIdentifier(WeatherHelper.iconPrefix + "sun", "drawable", context.getPackageName());
        Bitmap small = BitmapFactory.decodeResource(getResources(), resId);
        small = Bitmap.createScaledBitmap(small, 80, 80, false);
        sunPoint.x = sunPoint.x - 40;
        sunPoint.y = sunPoint.y - 40;
        canvas.drawBitmap(small, sunPoint.x, sunPoint.y, null);

    }

    // 날씨 아이콘을 그린다
    void drawIcon(Canvas canvas, int r, int left, int top, float angle){
        Point iconPoint = pointOnArc(left + r, top + r, r, angle);

        Matrix matrix = new Matrix();
        // iconInfo[1] selects the drawable through getMoonIcon. Placement uses the angle argument,
        // but the tilt below reads the iconAngle field; onDraw passes that same field in.
        int resId = WeatherHelper.loadInstance(context).getMoonIcon(context, iconInfo[1]);
        Bitmap bmpOld = BitmapFactory.decodeResource(getResources(), resId);

        // 아이콘의 해당 각도만큼 돌려줍니다 (45도 이전까지는 반시계방향으로 돌림)
        int rotation = 0;
        // iconInfo[0]이 1이면 180도를 더하여 아이콘을 뒤집어줍니다
        if(iconInfo[0] == 1) {
            rotation = 180;
        }
        // The tilt follows the arc at two thirds of the angle and stays continuous across ranges:
        // 30 gives -20, 44 gives -29, 45 gives -30 and 120 gives +20.
        if(iconAngle < 45){
            rotation -= Math.round(iconAngle/1.50f);
        }
        else if(iconAngle < 135){
            rotation += Math.round((iconAngle - 90)/1.50f);
        }
        else if(iconAngle < 225){
            rotation += Math.round((180 - iconAngle)/1.50f);
        }
        else if(iconAngle < 315){
            rotation += Math.round((iconAngle - 270)/1.50f);
        }
        else if(iconAngle < 360){
            rotation += Math.round((360 - iconAngle)/1.50f);
        }

        matrix.postRotate(rotation);

        // Rotating enlarges the bitmap's bounding box, and the resize to 80 by 80 then fits that
        // whole box, so a tilted icon draws slightly smaller.
        bmpOld = Bitmap.createBitmap(bmpOld, 0, 0, bmpOld.getWidth(), bmpOld.getHeight(),
                matrix, true);
        bmpOld = Bitmap.createScaledBitmap(bmpOld, 80, 80, false);
        iconPoint.x = iconPoint.x - 40;
        iconPoint.y = iconPoint.y - 40;
        canvas.drawBitmap(bmpOld, iconPoint.x, iconPoint.y, null);
    }

    // 날씨 아이콘의 각도와 아이콘 정보를 셋팅한다 (0~180 범위를 벗어나면 170도로 둔다)
    public void setForecast(float angle, int[] info) {

        // In range, 0 to 180 scales to 0 to 160 on the arc, so 90 lands at 80, the top. Out of
        // range gives 170, which pointOnArc places level with the centre at the circle's right
        // edge, past the arc's end.
        if(angle > 180 || angle < 0){
            iconAngle = 170;
        }
        else {
            iconAngle = sweepAngle * angle / 180.0f;
        }

        iconInfo = info;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        arcPaint.setAntiAlias(true);
        arcPaint.setStyle(Paint.Style.STROKE);
        gradientPaint.setAntiAlias(true);
        gradientPaint.setStrokeWidth(5);
        gradientPaint.setStyle(Paint.Style.STROKE);

        int width = getWidth();
        int height = getHeight();
        float centerX = getWidth() / 2.0f;

        // 원호의 지름과 반경을 계산한다
        int diameter = width - (padding * 2);
        int radius = diameter / 2;
        int offset = computeArcOffset(radius);
        // 현재 view 영역이 모자르면 높이를 줄여서 위로 올린다
        int shortfall = (radius) - height;
        int top = offset - shortfall;
        if(top < 0){
            top = 0;
        }
        int bottom = top + diameter;

        // 반투명한 border 원호를 그린다
        arcRect.set(padding + 2, top + 4, padding + diameter - 1, bottom + 1);
        // The border arc is drawn first with a slightly shifted rectangle, so the grey arc drawn
        // next covers most of it and a thin darker rim shows along its edges.
        arcPaint.setColor(0x44212121);
        arcPaint.setStrokeWidth(4);
        canvas.drawArc(arcRect, startAngle, sweepAngle, false, arcPaint);

        // 반투명한 회색 원호를 그린다
        arcRect.set(padding, top, padding + diameter, bottom);
        arcPaint.setStrokeWidth(5);
        arcPaint.setColor(0x779e9e9e);
        canvas.drawArc(arcRect, startAngle, sweepAngle, false, arcPaint);

        // Gradient로 해 움직임을 표시한다
        // 해가 160도를 넘었다면 Gradient와 해아이콘을 그리지 않습니다

        if(pointAngle <= 160){
            // canvas의 0각도를 시작각으로 맞춥니다
            canvas.rotate(startAngle + pointAngle, centerX, radius + top);
            // After the rotation, SweepGradient's start and drawArc's angle 0 both point at the
            // sun. The arc drawn covers the remaining 160 - pointAngle degrees of arcRect, as last
            // set for the grey arc.
            int[] colors = { 0xFFFFD740, 0xFFFFFFFF };
            // The colour stop is (160 - p) / 320 of a full turn: p = 0 gives 0.5, so yellow fades
            // to white over 180 degrees, a little beyond the 160-degree arc. The 0.01 floor keeps
            // the two stops apart as p nears 160.
            float part = ((float)sweepAngle - pointAngle) / ((float)sweepAngle * 2);
            if(part < 0.01f ){part = 0.01f;}
            float[] ratios = { 0, part };

            SweepGradient sweepGradient = new SweepGradient(centerX, radius + top, colors, ratios);
            gradientPaint.setShader(sweepGradient);
            canvas.drawArc(arcRect, 0, (sweepAngle - pointAngle), false, gradientPaint);
            // canvas를 원래 위치로 복구합니다
            canvas.rotate(-startAngle - (pointAngle), centerX, radius + top);
        }

        // 현재 날씨 아이콘을 그린다
        if(iconInfo != null && iconInfo.length > 1) {
            // Needs at least two entries, because drawIcon reads both iconInfo[0] and iconInfo[1].
            drawIcon(canvas, radius, padding, top, iconAngle);
        }
        // 해 아이콘을 그린다
        if(pointAngle <= 160){
            // Drawn after the weather icon, so the sun lies on top where the two overlap.
            drawSun(canvas, radius, padding, top);
        }
    }

    // 원호의 위치를 잡기 위해 r * Math.sin(10도) 의 값을 구한다
    private int computeArcOffset(int r){
        // 0.17453292519943295 is 10 degrees in radians, so this is how far each arc end sits above
        // the centre.
        return (int)Math.round(r * Math.sin(0.17453292519943295));
    }

    // 비율을 각도로 계산한다
    public float percentToAngle(float percent){

        float angle;

        // Out of range gives 170, past the 160 limit that onDraw checks, so the sun and gradient
        // are not drawn; 50 percent gives 80, the top of the arc.
        if(percent > 100 || percent < 0){
            angle = 170;
        }
        else {
            angle = sweepAngle * percent / 100;
        }
        return angle;
    }

    // 해 아이콘의 위치를 셋팅한다 (0~100까지의 % - float 값이 입력되어야 한다)
    public void setPointAngle(float percent){

        pointAngle = percentToAngle(percent);
    }


}
