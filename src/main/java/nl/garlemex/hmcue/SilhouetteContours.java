package nl.garlemex.hmcue;

/**
 * Closed x,y outlines of the drone show characters, walked by DroneShowController.polyline.
 *
 * <p>Placeholders: the real character art is not part of this repository, so each outline is a
 * plain regular polygon, with its own corner count so the shapes stay apart.</p>
 */
final class SilhouetteContours {
    static final double[] MICKEY = polygon(3);
    static final double[] FAIRY = polygon(4);
    static final double[] PLUTO = polygon(5);
    static final double[] SIMBA = polygon(6);
    static final double[] LION = polygon(7);
    static final double[] BEAST = polygon(8);
    static final double[] ARIEL = polygon(9);
    static final double[] NEMO = polygon(10);
    static final double[] DORY = polygon(11);
    static final double[] OLAF = polygon(12);
    static final double[] ELSA = polygon(13);
    static final double[] STITCH = polygon(14);

    private SilhouetteContours() {
    }

    /**
     * Corners sit on the unit circle as interleaved x,y pairs, so the array holds two values per
     * corner. Corner 0 is at (0, 1) because x takes the sine and y the cosine.
     */
    private static double[] polygon(int corners) {
        double[] values = new double[corners * 2];
        for (int corner = 0; corner < corners; corner++) {
            // Corners are evenly spaced. With 3 corners the angles are 0, 120 and 240 degrees.
            double angle = Math.PI * 2.0 * corner / corners;
            values[corner * 2] = Math.sin(angle);
            values[corner * 2 + 1] = Math.cos(angle);
        }
        return values;
    }
}
