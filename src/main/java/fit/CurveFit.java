package fit;

public final class CurveFit {

    /**
     * Least-squares fit of y ≈ c0 + c1·x + … over the first count points, of degree
     * coefficients.length − 1, written into coefficients. Throws IllegalArgumentException when
     * there are fewer points than coefficients or the points cannot fix the curve.
     */
    public static void fitPolynomial(float[] x, float[] y, int count, float[] coefficients) {
        int n = coefficients.length;
        if (count < n) {
            throw new IllegalArgumentException("At least " + n + " points are needed, got " + count);
        }
        // Normal equations (AᵀA)c = Aᵀy, augmented with Aᵀy as the last column.
        double[][] m = new double[n][n + 1];
        double[] powers = new double[2 * n];
        for (int k = 0; k < count; k++) {
            powers[0] = 1;
            for (int p = 1; p < 2 * n; p++) {
                powers[p] = powers[p - 1] * x[k];
            }
            for (int i = 0; i < n; i++) {
                for (int j = 0; j < n; j++) {
                    m[i][j] += powers[i + j];
                }
                m[i][n] += powers[i] * y[k];
            }
        }
        // Gaussian elimination with partial pivoting.
        for (int col = 0; col < n; col++) {
            int pivot = col;
            for (int row = col + 1; row < n; row++) {
                if (Math.abs(m[row][col]) > Math.abs(m[pivot][col])) {
                    pivot = row;
                }
            }
            if (Math.abs(m[pivot][col]) < 1e-9) {
                throw new IllegalArgumentException("The points do not determine the curve");
            }
            double[] swap = m[col];
            m[col] = m[pivot];
            m[pivot] = swap;
            for (int row = 0; row < n; row++) {
                if (row != col) {
                    double factor = m[row][col] / m[col][col];
                    for (int j = col; j <= n; j++) {
                        m[row][j] -= factor * m[col][j];
                    }
                }
            }
        }
        for (int i = 0; i < n; i++) {
            coefficients[i] = (float) (m[i][n] / m[i][i]);
        }
    }

}
