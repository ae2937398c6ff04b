/*
 * Draws a horizontal progress bar: a translucent full-width track, a coloured bar from the left
 * edge to progress percent of the width, and five white ticks at each quarter. setProgress stores
 * the values that the next onDraw reads, and nothing is drawn while progress is zero or below.
 */
package app.weather;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

public class ProgressLineView extends View
{
    Context context;
    Paint paint;
    Paint tickPaint;
    Path path;
    float progress;
    int color;

    public ProgressLineView(Context context)
    {
        super(context);
        this.paint = new Paint();
        this.tickPaint = new Paint();
        this.path = new Path();
        this.context = context;
    }

    synchronized public void setProgress(float progress, int color)
    {
        this.progress = progress;
        this.color = color;
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        if(this.progress > 0)
        {
            float y, height = this.getHeight();
            float width = this.getWidth();
            float progress = this.progress;
            y = height / 2;

            // Progress is a percentage of the width, for example 50 on a 400-px view gives x =
            // 200.
            int x = Math.round(progress * width / 100);

            //기본 실선
            this.path.reset();
            this.paint.setAntiAlias(true); //안티알리아싱
            this.paint.setStyle(Paint.Style.FILL_AND_STROKE); //채우기 및 선
            // The stroke is as thick as the view is tall, so each line fills the height, centred
            // on y.
            this.paint.setStrokeWidth(height); //선 넓이
            this.paint.setColor(0x55B0BEC5); //선 색
            this.path.moveTo(0, y);
            this.path.lineTo(width, y);
            canvas.drawPath(this.path, this.paint);

            //진행중 실선
            this.path.reset();
            this.paint.setColor(this.color);
            this.paint.setStrokeCap(Paint.Cap.ROUND); //끝을 둥글게 막는다.
            this.path.moveTo(0, y);
            // The end stops y, half the stroke width, short of x because the round cap reaches
            // half the stroke past the path end; with x 200 and height 20 the path ends at 190 and
            // the cap at 200.
            this.path.lineTo(x - y, y);
            canvas.drawPath(this.path, this.paint);

            //구분 틱 표시
            int division = 4; //5개의 틱 표시. 0~4
            float tickWidth = width / division;

            this.path.reset();
            this.tickPaint.setAntiAlias(true); //안티알리아싱
            this.tickPaint.setStyle(Paint.Style.FILL_AND_STROKE); //채우기 및 선
            this.tickPaint.setStrokeWidth(height); //선 넓이
            this.tickPaint.setColor(0xAAFFFFFF); //선 색
            this.path.moveTo(0, y);
            this.path.lineTo(1, y);
            // Inner ticks are 1-px segments centred on each quarter; the first and last lie inside
            // the edges at 0 to 1 and width - 1 to width.
            this.path.moveTo(tickWidth - 0.5f, y);
            this.path.lineTo(tickWidth + 0.5f, y);
            this.path.moveTo(tickWidth*2 - 0.5f, y);
            this.path.lineTo(tickWidth*2 + 0.5f, y);
            this.path.moveTo(tickWidth*3 - 0.5f, y);
            this.path.lineTo(tickWidth*3 + 0.5f, y);
            this.path.moveTo(tickWidth*division - 1, y);
            this.path.lineTo(tickWidth*division, y);
            canvas.drawPath(this.path, this.tickPaint);
        }
    }
}
