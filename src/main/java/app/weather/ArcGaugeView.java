package app.weather;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.view.View;

import com.ralvinex.cskim.weatherlife23.R;

/**
 * Draws a background circle, a gray arc of up to 170° from startAngle, a gradient arc over the
 * remainder, and a sun bitmap at the current angle.
 */
public class ArcGaugeView extends View {

    //Drawing in angles: 0 for the positive x-axis, increasing clockwise
    //호의 시작 각도
    int startAngle = 185;
    // 호의 전체 각도
    int maxAngle = 170;
    int padding = 20;

    int viewHeight;

    //호의 백그라운드 색상
    int arcColor = 0xAA424242;
    Paint arcPaint = new Paint();
    Paint arcWeather = new Paint();
    Paint arcBackPaint = new Paint();
    RectF arcRect = new RectF();
    float angle;


    public ArcGaugeView(Context context) {
        super(context);
    }


    /**
     * Helper method to find the point on a circle at the current angle
     *
     * @param centerPtX x-center of the circle
     * @param centerPtY y-center of the circle
     * @param radius    radius of the circle
     * @return the point on the circle
     */
    private Point pointOnArc(int centerPtX, int centerPtY, int radius) {
        Point pt = new Point();
        // Subtracting cos and sin from the center adds 180°. Taking 180 off here puts the point at
        // drawArc's angle startAngle + angle.
        double inRadians = (startAngle - 180 + angle) * (Math.PI / 180);
        pt.x = (int) Math.round(centerPtX - (radius * Math.cos(inRadians)));
        pt.y = (int) Math.round(centerPtY - (radius * Math.sin(inRadians)));
        return pt;
    }

    void drawThumb(Canvas c, int radius, int dx, int dy) {
        //Place the widget at the point we determined above
        Point layout = pointOnArc(radius + dx, radius + dy, radius);
        Bitmap small = null;
        Bitmap bImage = BitmapFactory.decodeResource(this.getResources(), R.drawable.sun_thumb);
        small = Bitmap.createScaledBitmap(bImage, 34, 34, false);
        // 17 is half of the 34-pixel bitmap, which centers it on the arc point.
        layout.x -= 17;
        layout.y -= 17;
        c.drawBitmap(small, layout.x, layout.y, null);
    }

    /**
     * newAngle is a 0 to 100 value, converted by valueToAngle. color sets the background circle.
     */
    public void setValue(float newAngle, int color) {
        this.angle = valueToAngle(newAngle);
        this.arcColor = color;
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Set only here, so getHeightCircle returns 0 before the first draw.
        viewHeight = getHeight();
        int width = getWidth();
        arcRect.set(0, 0, width, width);
        arcBackPaint.setAntiAlias(true);
        arcBackPaint.setColor(arcColor);
        canvas.drawArc(arcRect, 0, 360, false, arcBackPaint);

        arcPaint.setAntiAlias(true);
        arcPaint.setStrokeWidth(3);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setColor(0xFF9E9E9E);

        arcWeather.setAntiAlias(true);
        arcWeather.setStrokeWidth(3);
        arcWeather.setStyle(Paint.Style.STROKE);

        float cx = getWidth() / 2.0f;
        int r = ((getWidth() - (padding * 2)) / 2);
        // The top inset of 20 must match the 20 used as the rotation center's y and as drawThumb's
        // dy.
        arcRect.set(padding, 20, (padding + (getWidth() - padding * 2)), 20 + (getWidth() - padding * 2));
        float start = this.angle;
        // Out-of-range values become 180. They draw the full 170° gray arc, then return before the
        // gradient and the thumb.
        if (this.angle > maxAngle) start = maxAngle;
        canvas.drawArc(arcRect, startAngle, start, false, arcPaint);

        //Now, rotate on your thumb for an animation widget (helper functions below)
        if (!(this.angle <= maxAngle)) return;
        canvas.rotate(startAngle + this.angle, cx, r + 20);
        int[] colors = new int[]{0xFFFFD740, 0xFFFFFFFF};
        // This is a fraction of the gradient's full 360° sweep. At angle 70 it is 100/340 ≈ 0.29.
        // The 0.01 floor keeps the stops increasing when the arc is full.
        float gradientStop = (maxAngle - this.angle) / (maxAngle * 2);
        if (gradientStop < 0.01f) gradientStop = 0.01f;
        float[] position = new float[]{0f, gradientStop};    // 그라데이션 색상 위치 비율
        SweepGradient sweepGradient = new SweepGradient(cx, r + 20, colors, position);
        arcWeather.setShader(sweepGradient);

        canvas.drawArc(arcRect, 0, maxAngle - this.angle, false, arcWeather);
        //and rotate it back
        canvas.rotate(-startAngle - this.angle, cx, r + 20);

        //Position any of your images to this location (helper function below)
        drawThumb(canvas, r, padding, 20);


    }

    public float valueToAngle(float value) {
        if (value > 100 || value < 0) return 180;   //range of values 0 to 100
        // Maps 0 to 100 linearly onto 0° to 170°. For example, 50 becomes 85°.
        return maxAngle * value / 100.0f; //170 => the angle in degrees you want to represent
    }

    public int getHeightCircle() {
        //뷰의 높이를 반환한다.
        return viewHeight;
    }
}
