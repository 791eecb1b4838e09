/*
 * Fits a straight line by ordinary least squares: first the means, then the slope as the sum of
 * cross-deviations over the sum of squared x-deviations, then the intercept from the means.
 */
package com.lorrelio.sniper.widget.SwipeCardView;

/**
 * Least-squares straight line y = slope * x + intercept through the given points.
 */
public class LinearFit {

    private final double slope;
    private final double intercept;

    public LinearFit(float[] x, float[] y) {
        int n = x.length;
        double sumX = 0;
        double sumY = 0;
        for (int i = 0; i < n; i++) {
            sumX += x[i];
            sumY += y[i];
        }
        double meanX = sumX / n;
        double meanY = sumY / n;

        double sxx = 0;
        double sxy = 0;
        for (int i = 0; i < n; i++) {
            sxx += (x[i] - meanX) * (x[i] - meanX);
            sxy += (x[i] - meanX) * (y[i] - meanY);
        }
        // If every x is equal, sxx is 0 and the slope becomes infinite or NaN; y must be at least
        // as long as x.
        slope = sxy / sxx;
        intercept = meanY - slope * meanX;
    }

    public double slope() {
        return slope;
    }

    public double intercept() {
        return intercept;
    }
}
