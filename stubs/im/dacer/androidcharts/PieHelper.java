// Stand-in for the chart library im.dacer.androidcharts (not served here): see README. One slice:
// its share in percent and its colour (0: PieView picks one).
package im.dacer.androidcharts;

public class PieHelper {
    final float percent;
    final int color;

    public PieHelper(float percent) {
        this(percent, 0);
    }

    public PieHelper(float percent, int color) {
        this.percent = percent;
        this.color = color;
    }
}
