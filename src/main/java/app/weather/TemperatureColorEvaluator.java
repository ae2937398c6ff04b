/*
 * Picks colours for values against four ascending thresholds read from WidgetHelper, and blends
 * ARGB colours channel by channel. colorFor and stopsFor reload palette and thresholds first;
 * buildColorStops calls selectSegment, which leaves its answer in shared fields, to build a
 * SeriesData of colours and stop positions. gradientColors ignores the thresholds and maps a max
 * and a min temperature through fixed bands to two colours blended by evaluate.
 */
package app.weather;

import android.animation.TypeEvaluator;
import android.graphics.Color;

import com.ralvinex.cskim.weatherlife23.WidgetHelper;

import java.util.ArrayList;

import app.airquality.SeriesData;

public class TemperatureColorEvaluator implements TypeEvaluator
{
    int colorCold, colorCool, colorWarm, colorHot;
    /**
     * selectSegment assumes ascending thresholds: lowStandard < highStandard < higherStandard <
     * highestStandard.
     */
    float highestStandard, higherStandard, highStandard, lowStandard;
    /**
     * selectSegment writes its answer here instead of returning it, and buildColorStops reads
     * these straight after each call, before the next call overwrites them.
     */
    float fraction;
    int stopIndex;

    //make the colors list and positions list
    private SeriesData buildColorStops(float start, float end)
    {
        // The start value's band gives the first colour, one index below stopIndex since colors
        // runs hot to cold; f1 = 1 - fraction is 0 at the band's lower threshold and 1 at its
        // upper.
        selectSegment(start);
        int startIndex = this.stopIndex - 1;
        float f1 = 1.0f - this.fraction;

        // For the end value stopIndex is the exclusive bound, so its band is the last colour,
        // weighted by fraction: 1 at the band's lower threshold, 0 at its upper.
        selectSegment(end);
        int endIndex = this.stopIndex;
        float f2 = this.fraction;

        int[] colors = { this.colorHot, this.colorWarm, this.colorCool, this.colorCold };

        ArrayList<Integer> colorList = new ArrayList<Integer>();
        ArrayList<Float> positionList = new ArrayList<Float>();

        // If the end's band is hotter than the start's, nothing is added and the returned arrays
        // are empty.
        for(int i = startIndex; i < endIndex; i++)
        {
            colorList.add(colors[i]);
        }

        //colorList 에 하나의 색상만 존재하면 하나 더 추가한다.
        if(colorList.size() == 1)
        {
            // Start and end in one band give one colour; repeating it yields two stops of that
            // colour.
            colorList.add(colors[startIndex]);
        }

        int length = colorList.size();
        // Weights are f1 for the first colour, 1 for each middle one and f2 for the last; dividing
        // by their total makes them sum to 1. Three colours with f1 = f2 = 0.5 give sum 2 and
        // weights 0.25, 0.5, 0.25.
        float sum = length + f1 - 2 + f2;

        positionList.add(f1 / sum);

        if(colorList.size() > 2)
        {
            for(int n = 0; n < colorList.size() - 2; n++ )
            {
                positionList.add(1/sum);
            }
        }

        positionList.add(f2 / sum);
        SeriesData series = new SeriesData();

        series.indices = new int[length];
        series.values = new float[length];

        float position = 0.0f;

        for(int j = 0; j < length; j++)
        {
            series.indices[j] = colorList.get(j);

            if(j > 0)
            {
                position += positionList.get(j - 1);
            }

            // Each stop sits at the middle of its colour's span, so those weights give 0.125, 0.5
            // and 0.875.
            series.values[j] = (positionList.get(j) / 2) + position;
        }
        return series;
    }

    private void selectSegment(float temp)
    {
        if(temp > this.highestStandard)
        {
            this.stopIndex = 1;
            this.fraction = 1.0f;
        }
        else if(temp > this.higherStandard)
        {
            this.stopIndex = 1;
            this.fraction = (this.highestStandard - temp) / (this.highestStandard - this.higherStandard);
        }
        else if(temp > this.highStandard)
        {
            this.stopIndex = 2;
            this.fraction = (this.higherStandard - temp) / (this.higherStandard - this.highStandard);
        }
        else if(temp > this.lowStandard)
        {
            this.stopIndex = 3;
            this.fraction = (this.highStandard - temp) / (this.highStandard - this.lowStandard);
        }
        else
        {
            this.stopIndex = 4;
            // Below lowStandard there is no lower threshold, so the distance is taken relative to
            // lowStandard: 0 there, 1 at zero.
            this.fraction = (this.lowStandard - temp) / this.lowStandard;
        }
    }

    private void loadPalette(int density, boolean isDustStd)
    {
        this.colorCool = Color.parseColor(WidgetHelper.goodColor);
        this.colorWarm = Color.parseColor(WidgetHelper.normalColor);
        this.colorHot = Color.parseColor(WidgetHelper.badColor);
        this.colorCold = Color.parseColor(WidgetHelper.veryBadColor);

        float[] dustStds =  WidgetHelper.getDustThresholds(density, isDustStd);

        this.lowStandard = dustStds[0];
        this.highStandard = dustStds[1];
        this.higherStandard = dustStds[2];
        this.highestStandard = dustStds[3];
    }

    public int colorFor(float temp, int density, boolean isDustStd)
    {
        this.loadPalette(density, isDustStd);

        // Only three thresholds are compared, and a value equal to one takes the colder colour.
        // With thresholds 15, 35, 75 and 150, a value of 50 is above 35 but not 75, so it returns
        // colorWarm.
        if(temp > higherStandard)
        {
            return colorHot;
        }
        else if(temp > highStandard)
        {
            return colorWarm;
        }
        else if(temp > lowStandard)
        {
            return colorCool;
        }
        else
        {
            return colorCold;
        }
    }

    public SeriesData stopsFor(float start, float end, int density, boolean isDustStd)
    {
        this.loadPalette(density, isDustStd);

        return this.buildColorStops(start, end);
    }

    public int[] gradientColors(int maxTemp, int minTemp)
    {
        float maxTrans, minTrans; //0.0f ~ 1.0f
        int maxStart, maxEnd,  minStart, minEnd;

        // Each band sets a fraction and two colours to blend; 30 falls in 25 to 34, giving (30 -
        // 25) / 10 = 0.5.
        if(maxTemp > 33)
        {
            maxTrans = (maxTemp - 34f)/6f;
            maxEnd = 0xFFFF0000;
            maxStart = 0xFFFF6D00;
        }
        else if(maxTemp > 24)
        {
            maxTrans = (maxTemp - 25f)/10f;
            maxEnd = 0xFFFF6D00;
            maxStart = 0xFFFFEA00;
        }
        else if (maxTemp > 14)
        {
            maxTrans = (maxTemp - 15f)/10f;
            maxEnd = 0xFFFFEA00;
            maxStart = 0xFFB2FF59;
        }
        else if (maxTemp >= 0)
        {
            maxTrans = maxTemp/14f;
            maxEnd = 0xFFB2FF59;
            maxStart = 0xFFFFFFFF;
        }
        else if(maxTemp > -10)
        {
            // Below zero the fraction falls as the value drops: -5 gives 1 - 0.5 = 0.5, halfway
            // from maxStart to maxEnd.
            maxTrans = 1.0f - Math.abs(maxTemp/10f);
            maxEnd = 0xFFFFFFFF;
            maxStart = 0xFF80D8FF;
        }
        else
        {
            maxTrans = 1.0f;
            maxEnd = 0xFF80D8FF;
            maxStart = 0xFF80D8FF;
        }

        if(minTemp > 24)
        {
            minTrans = (minTemp - 25f)/10f;
            minEnd = 0xFFFF6D00;
            minStart = 0xFFFFEA00;
        }
        else if (minTemp > 14)
        {
            minTrans = (minTemp - 15f)/10f;
            minEnd = 0xFFFFEA00;
            minStart = 0xFFB2FF59;
        }
        else if (minTemp >= 0)
        {
            minTrans = minTemp/14f;
            minEnd = 0xFFB2FF59;
            minStart = 0xFFFFFFFF;
        }
        else if(minTemp > -10)
        {
            minTrans = 1.0f - Math.abs(minTemp/10f);
            minEnd = 0xFFFFFFFF;
            minStart = 0xFF80D8FF;
        }
        else
        {
            minTrans = 1.0f;
            minEnd = 0xFF80D8FF;
            minStart = 0xFF80D8FF;
        }

        // Fractions outside 0 to 1 are clamped, such as 42 in the top band, where (42 - 34) / 6 is
        // about 1.33.
        if(maxTrans > 1.0f)
        {
            maxTrans = 1.0f;
        }
        else if(maxTrans < 0.0f)
        {
            maxTrans = 0.0f;
        }

        if(minTrans > 1.0f)
        {
            minTrans = 1.0f;
        }
        else if(minTrans < 0.0f)
        {
            minTrans = 0.0f;
        }

        int startClr = (int)evaluate(maxTrans, maxStart, maxEnd);
        int endClr = (int)evaluate(minTrans, minStart, minEnd);

        return new int[]{startClr, endClr};
    }

    @Override
    public Object evaluate(float fraction, Object startValue, Object endValue)
    {
        int start = (int) startValue;
        int end = (int) endValue;

        int startA = (start >> 24) & 0xff;
        int startR = (start >> 16) & 0xff;
        int startG = (start >> 8) & 0xff;
        int startB = (start) & 0xff;

        int endA = (end >> 24) & 0xff;
        int endR = (end >> 16) & 0xff;
        int endG = (end >> 8) & 0xff;
        int endB = (end) & 0xff;

        // Each channel moves the fraction of the way toward the end, truncated by the int cast;
        // red 0 to 255 at 0.5 gives 127.
        startA = startA + (int) (fraction * (endA - startA));
        startR = startR + (int) (fraction * (endR - startR));
        startG = startG + (int) (fraction * (endG - startG));
        startB = startB + (int) (fraction * (endB - startB));

        return startA << 24 | startR << 16 | startG << 8 | startB;
    }
}
