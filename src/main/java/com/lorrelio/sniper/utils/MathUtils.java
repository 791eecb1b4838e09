/*
 * Stateless geometry helpers for touch and drawing code and for map coordinates. Every method
 * except rotate is static; most return a new value, while the midpoint overloads and rotate write
 * into a PointF the caller passes in. Polygons come either as parallel x and y arrays or as one
 * flat [x0, y0, x1, y1, ...] array, and the two conversion helpers move between a point list and
 * that flat form.
 */
package com.lorrelio.sniper.utils;

import android.graphics.PointF;
import android.view.MotionEvent;

import java.util.ArrayList;

public class MathUtils {

    /**
     * Radius in metres; getDistance multiplies the central angle in radians by it before
     * converting to kilometres.
     */
    private static final double EARTH_RADIUS = 6378137.0;

    /**
     * 获取两个点之间的距离，默认支持多点时获取两点之间的距离
     * @param event
     * @return
     */
    public static float distance(MotionEvent event) {
        // The event must hold at least two pointers; pointer indices 0 and 1 are measured.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);

        return (float)Math.sqrt(x * x + y * y);
    }
    public static float distance(PointF pointF1, PointF pointF2) {
        float x = pointF1.x - pointF2.x;
        float y = pointF1.y - pointF2.y;

        return (float)Math.sqrt(x * x + y * y);
    }

    /**
     * For (0, 0) and (3, 4) this returns 5.
     */
    public static float distance(float x1, float y1, float x2, float y2) {
        float xi = x1 - x2;
        float yi = y1 - y2;

        return (float) Math.sqrt(xi * xi + yi * yi);
    }

    /**
     * Perpendicular distance from (x, y) to the infinite line through (x1, y1) and (x2, y2),
     * written as a·X + b·Y + c = 0 and divided by the length of (a, b). For (0, 1) and the line
     * through (0, 0) and (2, 0) this is |-2| / 2 = 1. The two line points must differ, as that
     * length is the divisor.
     */
    public static float distance(float x, float y, float x1, float y1, float x2, float y2) {
        return (float) (Math.abs((y2 - y1) * x + (x1 - x2) * y + (x2 * y1 - x1 * y2)) / Math.sqrt(Math.pow(y2 - y1, 2) + Math.pow(x1 - x2, 2)));
    }

    /**
     * 获取两点之间的中点，默认支持多点时获取第一个点与第二点的中点，
     * @param event
     * @param pointF
     */
    public static void midpoint(MotionEvent event, PointF pointF) {
        MathUtils.midpoint(event.getX(0), event.getY(0), event.getX(1), event.getY(1), pointF);
    }

    public static void midpoint(float x1, float y1, float x2, float y2, PointF pointF) {
        pointF.x = (x1 + x2) / 2;
        pointF.y = (y1 + y2) / 2;
    }

    /**
     * Solves x1·X + y1·Y + c1 = 0 and x2·X + y2·Y + c2 = 0 by Cramer's rule; equal cross products
     * mean parallel or identical lines and return null. Example: x = 2 as (1, 0, -2) and y = 3 as
     * (0, 1, -3) give [2, 3].
     */
    public static float[] getIntersection(float x1, float y1, float c1, float x2, float y2, float c2) {
        float[] arr = null;
        if(x1 * y2 == x2 * y1) {
            return null;
        }

        arr = new float[2];
        arr[0] = (c1 * y2 - c2 * y1) / (x2 * y1 - x1 * y2);
        arr[1] = (x1 * c2 - x2 * c1) / (x2 * y1 - x1 * y2);

        return arr;
    }

    /**
     * 旋转后的x坐标= （x-cx）*cos(α)-（y-cy）*sin(α)+cx
     * 旋转后的y坐标= （x-cx）*sin(α)+(y-cy)*cos(α)+cy
     * @param pointF
     * @param c
     * @param angle
     */
    public void rotate(PointF pointF, PointF c, float angle) {
        // x and y are copied first because pointF.x is overwritten before the new y is computed
        // from the old x. The angle is in radians, and since the method is not static it needs a
        // MathUtils instance.
        float x = pointF.x;
        float y = pointF.y;
        float cx = c.x;
        float cy = c.y;

        pointF.x = (float) ((x - cx) * Math.cos(angle) - (y - cy) * Math.sin(angle) + cx);
        pointF.y = (float) ((x - cx) * Math.sin(angle) + (y - cy) * Math.cos(angle) + cy);
    }

    /**
     * 获取两个点的角度
     * @param pointF1
     * @param pointF2
     * @return
     */
    public static float angle(PointF pointF1, PointF pointF2) {
        return MathUtils.angle(pointF1.x, pointF1.y, pointF2.x, pointF2.y);
    }

    /**
     * atan2 in radians from -π to π, from the first point to the second; (0, 0) to (0, 1) gives
     * π/2, which points down on screen because y grows downward.
     */
    public static float angle(float x1, float y1, float x2, float y2) {
        return (float) Math.atan2(y2 - y1, x2 - x1);
    }

    /**
     * 获取三角形面积,（Math.abs(x1*y2 - x2*y1 - x1*y3 + x3*y1 + x2*y3 - x3*y2) / 2）;
     * @return
     */
    public static double triangleArea(PointF pointFA, PointF pointFB, PointF pointFC) {
        // Any null point gives an area of 0.
        if(pointFA == null || pointFB == null || pointFC == null) {
            return 0;
        }

        float x1 = pointFA.x;
        float y1 = pointFA.y;
        float x2 = pointFB.x;
        float y2 = pointFB.y;
        float x3 = pointFC.x;
        float y3 = pointFC.y;

        // Shoelace formula: for (0, 0), (4, 0), (0, 3) the sum is 12 and the area 6.
        return Math.abs((x1 * y2 + x2 * y3 + x3 * y1 - x2 * y1 - x3 * y2 - x1 * y3) / 2.0);
    }

    /**
     * 点是否在多边形(或者三角形)内部
     * @param xs 多边形x坐标数组
     * @param ys 多边形y坐标数组
     * @param x 点x坐标
     * @param y 点y坐标
     * @return
     */
    public static boolean pointInPolygon(float[] xs, float ys[], float x, float y) {
        // Null or mismatched arrays count as outside; empty arrays also give false because the
        // loop never runs.
        if(xs == null || ys == null || xs.length != ys.length) {
            return false;
        }

        boolean oddNodes = false;
        int nums = xs.length;
        int j = nums - 1;
        // Ray casting: j trails i, so each pass checks the edge from vertex j to vertex i,
        // starting with the closing edge from last to first. An edge counts when it straddles the
        // line at y and crosses it left of x, and an odd count means inside; the half-open
        // straddle test keeps ys[j] - ys[i] non-zero.
        for(int i = 0; i < nums; i++) {
            if((ys[i] < y && ys[j] >= y || ys[j] < y && ys[i] >= y)) {
                if(xs[i] <= x || xs[j] <= x) {
                    if((xs[i] + (y - ys[i])/(ys[j] - ys[i]) * (xs[j] - xs[i])) < x) {
                        oddNodes = oddNodes ? false: true;
                    }
                }
            }
            j = i;
        }

        return oddNodes;
    }

    /**
     * 判断一个点是否在多边形内,利用PNPOLY算法
     * @param pointFS 多边形，以点的集合形式提供，一个点由数组中的两个元素组成，第一个元素代表x坐标，第二个元素代表y坐标
     * @param x 判断点的x坐标
     * @param y 判断点的y坐标
     * @return
     */
    public static boolean containWithMatrixed(float[] pointFS, float x, float y) {
        if(pointFS == null) return false;

        boolean contain = false;

        // An odd trailing element is dropped by the integer division. Each edge straddling y that
        // crosses it right of x flips the result, so an odd count means inside.
        int nums = pointFS.length / 2;
        int j = nums - 1;

        for(int i = 0; i < nums; i++) {
            if((pointFS[i * 2 + 1] > y) != (pointFS[j * 2 + 1] > y)) {
                if(x < (pointFS[j * 2] - pointFS[i * 2]) * (y - pointFS[i * 2 + 1]) / (pointFS[j * 2 + 1] - pointFS[i * 2 + 1]) + pointFS[i * 2]) {
                    contain = !contain;
                }
            }
            j = i;
        }

        return contain;
    }

    /**
     * Takes the polygon coordinates last as varargs and forwards them as the flat array.
     */
    public static boolean containWithMatrixed(float x, float y, float ... floats) {
        return MathUtils.containWithMatrixed(floats, x, y);
    }


    /**
     * 该方法以按width填充为准绳，如果有width == 0 || height == 0的情况下直接返回width, height用于返回；
     * 当出现width 与 height都大于(boundWidth 与 boundHeight)时，按宽高比与边界比大小，
     *      大于时 以width为准对height进行填充，否则以height为准对width进行填充
     * 当出现width > boundWidth的情况，直接对height进行填充
     * 当都小于时，直接返回原本width与height用于填充
     * @param width     宽度
     * @param height    高度
     * @param boundWidth    填充的宽度
     * @param boundHeight   填充的高度
     * @return
     */
    public static float[] getMinWidthHeight(float width, float height, float boundWidth, float boundHeight) {
        // Any zero size returns the input unchanged, which also keeps the ratio divisions from
        // dividing by zero.
        if(width == 0 || height == 0 || boundWidth == 0 || boundHeight == 0) {
            return new float[]{width, height};
        }

        float widthScale = width / height;
        float boundScale = boundWidth / boundHeight;

        float w, h;
        // Shrinks to fit inside the bounds keeping the aspect ratio and never enlarges. For 400 x
        // 200 in 100 x 100 both sides are too big and ratio 2 exceeds 1, so the result is 100 x
        // 50.
        if(width > boundWidth && height > boundHeight) {
            if(widthScale > boundScale) {
                w = boundWidth;
                h = w / widthScale;
            } else {
                h = boundHeight;
                w = h * widthScale;
            }
        } else if(width > boundWidth){
            w = boundWidth;
            h = w / widthScale;
        } else if(height > boundHeight) {
            h = boundHeight;
            w = h * widthScale;
        } else {
            w = width;
            h = height;
        }

        return new float[]{w, h};
    }

    /**
     * 该方法以按width填充为准绳，如果有width == 0 || height == 0的情况下直接返回width, height用于返回；
     * 当出现width 与 height都小于(boundWidth 与 boundHeight)时，按宽高比与边界比大小，
     *      小于时 以width为准对height进行填充，否则以height为准对width进行填充
     * 当出现width < boundWidth的情况，直接对height进行填充
     * 当出现height < boundHeight的情况，直接对width进行填充
     * 当上述情况都不满足的时，直接返回原本width与height用于填充
     * @param width     宽度
     * @param height    高度
     * @param boundWidth    填充的宽度
     * @param boundHeight   填充的高度
     * @return
     */
    public static float[] getMaxWidthHeight(float width, float height, float boundWidth, float boundHeight) {
        if(width == 0 || height == 0 || boundWidth == 0 || boundHeight == 0) {
            return new float[]{width, height};
        }

        float widthScale = width / height;
        float boundScale = boundWidth / boundHeight;

        float w, h;
        // Enlarges to cover the bounds keeping the aspect ratio. For 50 x 25 in 100 x 100 both
        // sides are too small and ratio 2 is not below 1, so height becomes 100 and width 200.
        if(width < boundWidth && height < boundHeight) {
            if(widthScale < boundScale) {
                w = boundWidth;
                h = w / widthScale;
            } else {
                h = boundHeight;
                w = h * widthScale;
            }
        } else if(width < boundWidth){
            w = boundWidth;
            h = w / widthScale;
        } else if(height < boundHeight) {
            h = boundHeight;
            w = h * widthScale;
        } else {
            w = width;
            h = height;
        }

        return new float[]{w, h};
    }

    /**
     * 整理点的数组最后以float数组保存,e.g. points -> p1, p2, points -> [p1.x, p1.y, p2.x, p2.y]
     * @param points
     * @return
     */
    public static float[] getFloatsFromPointArray(ArrayList<PointF> points) {
        float[] floats = null;
        // Null or empty input returns null rather than an empty array.
        if(points != null && points.size() != 0) {
            floats = new float[points.size() * 2];

            for(int i = 0; i < points.size(); i++) {
                floats[i * 2] = points.get(i).x;
                floats[i * 2 + 1] = points.get(i).y;
            }
        }

        return floats;
    }

    /**
     * 整理float数组，e.g. [p1.x, p1.y, p2.x, p2.y] -> points -> p1, p2
     * @param floats
     * @return
     */
    public static ArrayList<PointF> getPointArrayFromFloats(float[] floats) {
        ArrayList<PointF> points = null;

        // Null, empty or odd-length input returns null.
        if(floats != null && floats.length != 0 && floats.length % 2 == 0) {
            points = new ArrayList<>();
            for(int i = 0; i < floats.length / 2; i++) {
                points.add(new PointF(floats[i * 2], floats[i * 2 + 1]));
            }
        }

        return points;
    }

    /**
     * 利用贝塞尔曲线获取一个点
     * @param x0    起始点坐标
     * @param y0    起始点坐标
     * @param x1    结束点坐标
     * @param y1    结束点坐标
     * @param xc    辅助点坐标
     * @param yc    辅助点坐标
     * @param t     值
     * @return
     */
    public static float[] getBezierPoint(float x0, float y0, float x1, float y1, float xc, float yc, float t) {
        // Quadratic Bezier with control point (xc, yc): t = 0 gives the start, t = 1 the end, and
        // t = 0.5 gives 0.25 start + 0.5 control + 0.25 end.
        return new float[]{
                (1 - t) * (1 - t) * x0 + 2 * t * (1 - t) * xc + t * t * x1,
                (1 - t) * (1 - t) * y0 + 2 * t * (1 - t) * yc + t * t * y1
        };
    }

    /**
     * Degrees to radians.
     */
    private static double rad(double d) {
        return d * Math.PI / 180.0;
    }

    /**
     * 获得2个坐标之间的距离(千米)
     *
     * @param lng1
     * @param lat1
     * @param lng2
     * @param lat2
     * @return
     */
    public static double getDistance(double lng1, double lat1, double lng2,
                                     double lat2) {
        // Haversine formula, with longitude before latitude in the parameters. Points one degree
        // of latitude apart on one longitude give a central angle of π/180, about 111319.5 m,
        // returned as about 111.3195 km.
        double radLat1 = rad(lat1);
        double radLat2 = rad(lat2);
        double a = radLat1 - radLat2;
        double b = rad(lng1) - rad(lng2);
        double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2) + Math.cos(radLat1) * Math.cos(radLat2)
                * Math.pow(Math.sin(b / 2), 2)));
        s = s * EARTH_RADIUS;
        // Metres to kilometres: 12345.6 m becomes 12.3456.
        s = Math.round(s * 10000) / 10000000.0;
        return s;
    }

}
