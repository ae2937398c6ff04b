/*
 * Turns wind speed and temperature into a felt temperature with the wind chill formula, then bends
 * the result by season so it stays near the actual temperature, and separately computes a
 * discomfort index from humidity. getSensibleTempText is the entry point: it fills the
 * sensibleTemp field through computeSensibleTemp and then adjusts that field in place.
 */
package app.weather;

import android.util.Log;

import java.util.Calendar;

public class SensibleTempCalculator {

    private float sensibleTemp;

    private boolean computeSensibleTemp(String windStrength, float currentTemp) {

        try {
            double A = 13.12 + 0.6215 * currentTemp;
            // Wind is read as m/s and multiplied by 3.6 for km/h; for example "5" gives 18 km/h,
            // and at 0°C the result is about -4.9.
            double v = Double.parseDouble(windStrength) * 3.6;
            double B = 0.3965 * currentTemp * (Math.pow(v, 0.16)) - 11.37 * (Math.pow(v, 0.16));

            sensibleTemp = (float) (B + A);

            return true;
        } catch (Exception e) {
            Log.d("dbgi", "SensibleTempCalculator의 현재온도 변환에러 >> " + e.getMessage());
            return false;
        }
    }

    public int computeDiscomfortIndex(String currHumidity, float currentTemp) {

        try {
            float humi = Float.parseFloat(currHumidity);
            humi = humi / 100;
            float temperature = currentTemp * 1.8f;
            // Humidity is used as a fraction; for example 30°C and "60" give 54 - 0.55 * 0.4 * 28
            // + 32 = 79.84, rounded to 80.
            float discomfortIndex = temperature - 0.55f * (1 - humi) * (temperature - 26) + 32;

            return Math.round(discomfortIndex);

        } catch (Exception e) {
            Log.d("dbgi", "SensibleTempCalculator의 불쾌지수 계산 에러 >> " + e.getMessage());
            return -1;
        }
    }

    public String getSensibleTempText(String windStrength, float currentTemp) {

        boolean isComputeSuccess = computeSensibleTemp(windStrength, currentTemp);
        Calendar cal = Calendar.getInstance();
        // Calendar months are zero-based, so adding 1 gives 1 to 12, and May to October take the
        // warm-season branch.
        int month = cal.get(Calendar.MONTH) + 1;
        if (isComputeSuccess) {
            if (month > 4 && month < 11) // 5~10월용
            {
                if (sensibleTemp < currentTemp) // 체감온도가 현재온도보다 낮으면 현재온도 사용
                {
                    sensibleTemp = currentTemp;
                } else {
                    if (sensibleTemp - currentTemp > 3f) { // 차이가 3도를 넘으면 체감온도의 소수부 + 2.5 + 현재온도
                        int cut = (int) sensibleTemp;
                        float decimal = sensibleTemp - cut;
                        sensibleTemp = decimal + 2.5f + currentTemp;
                    }
                }
            } else {// 11,12,1,2,3,4 월용
                if (sensibleTemp > currentTemp) // 체감온도가 현재온도보다 높으면 현재온도 사용
                {
                    sensibleTemp = currentTemp;
                } else // 체감온도 <= 현재온도
                {
                    if (sensibleTemp < currentTemp - 2f) {
                        // For example, -4.9 computed at 0°C is more than 2 degrees below, so the
                        // text becomes round(-1.6) = -2.
                        sensibleTemp = currentTemp - 1.6f;
                    }
                }
            }
        } else // 체감온도 실패시에는 그냥 현재온도 사용.
        {
            sensibleTemp = currentTemp;
        }

        return String.valueOf(Math.round(sensibleTemp));
    }


}
