/*
 * Serializable record of a region's names and integer grid coordinates.
 */
package com.ralvinex.cskim.weatherlife23;

import java.io.Serializable;

public class GridPoint implements Serializable {

    // 격자형 좌표

    String sidoName;
    String sigunguName;
    int gridX;
    int gridY;

}
