// Stand-in for the chart library im.dacer.androidcharts (not served here): see README. One bar a
// value, scaled to the largest value given, with the bottom texts under the first bars; it is as
// wide as its bars, for a horizontal scroll view.
package im.dacer.androidcharts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

public class BarView extends View {
    private final ArrayList<Integer> values = new ArrayList<>();
    private final ArrayList<String> bottomTexts = new ArrayList<>();
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private int max = 0;

    public BarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        barPaint.setColor(Color.rgb(0xE5, 0x39, 0x35));
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextSize(12 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setDataList(ArrayList<Integer> list, int max) {
        values.clear();
        values.addAll(list);
        this.max = max;
        requestLayout();
        invalidate();
    }

    public void setBottomTextList(ArrayList<String> list) {
        bottomTexts.clear();
        bottomTexts.addAll(list);
        requestLayout();
        invalidate();
    }

    private float slotWidth() {
        return 48 * density;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int bars = Math.max(values.size(), bottomTexts.size());
        int width = (int) (bars * slotWidth());
        int height = (int) (250 * density);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float slot = slotWidth(), textArea = 24 * density;
        float chartHeight = getHeight() - textArea;
        int top = Math.max(max, 1);
        for (int i = 0; i < values.size(); i++) {
            float barHeight = chartHeight * Math.min(values.get(i), top) / top;
            float left = i * slot + slot * 0.2f;
            canvas.drawRect(left, chartHeight - barHeight, left + slot * 0.6f, chartHeight, barPaint);
        }
        for (int i = 0; i < bottomTexts.size(); i++) {
            canvas.drawText(bottomTexts.get(i), i * slot + slot / 2, getHeight() - 6 * density, textPaint);
        }
    }
}
