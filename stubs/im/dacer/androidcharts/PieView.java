// Stand-in for the chart library im.dacer.androidcharts (not served here): see README. A square
// pie of the slices given, drawn clockwise from the top; a tap on a slice selects it and tells
// the listener its index (-1 outside the pie).
package im.dacer.androidcharts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

public class PieView extends View {
    public interface OnPieClickListener {
        void onPieClick(int index);
    }

    private static final int[] COLORS = {Color.rgb(0xE5, 0x39, 0x35), Color.rgb(0x1E, 0x88, 0xE5),
            Color.rgb(0x43, 0xA0, 0x47), Color.rgb(0xFB, 0x8C, 0x00), Color.rgb(0x8E, 0x24, 0xAA),
            Color.rgb(0x00, 0xAC, 0xC1), Color.rgb(0xFD, 0xD8, 0x35), Color.rgb(0x6D, 0x4C, 0x41)};

    private final ArrayList<PieHelper> slices = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private OnPieClickListener listener;
    private int selected = -1;

    public PieView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDate(ArrayList<PieHelper> data) {
        slices.clear();
        slices.addAll(data);
        selected = -1;
        invalidate();
    }

    public void setOnPieClickListener(OnPieClickListener listener) {
        this.listener = listener;
    }

    public void selectedPie(int index) {
        selected = index;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int side = MeasureSpec.getSize(widthMeasureSpec);
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            side = (int) (300 * getResources().getDisplayMetrics().density);
        }
        setMeasuredDimension(side, resolveSize(side, heightMeasureSpec));
    }

    private float radius() {
        return Math.min(getWidth(), getHeight()) / 2f * 0.9f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f, r = radius();
        float start = -90;
        for (int i = 0; i < slices.size(); i++) {
            PieHelper slice = slices.get(i);
            float grow = (i == selected) ? r * 0.08f : 0;
            oval.set(cx - r - grow, cy - r - grow, cx + r + grow, cy + r + grow);
            paint.setColor(slice.color != 0 ? slice.color : COLORS[i % COLORS.length]);
            canvas.drawArc(oval, start, slice.percent * 3.6f, true, paint);
            start += slice.percent * 3.6f;
        }
    }

    private int sliceAt(float x, float y) {
        float dx = x - getWidth() / 2f, dy = y - getHeight() / 2f, r = radius();
        if (dx * dx + dy * dy > r * r) {
            return -1;
        }
        // degrees clockwise from the top
        double angle = (Math.toDegrees(Math.atan2(dy, dx)) + 90 + 360) % 360;
        float end = 0;
        for (int i = 0; i < slices.size(); i++) {
            end += slices.get(i).percent * 3.6f;
            if (angle < end) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            selectedPie(sliceAt(event.getX(), event.getY()));
            if (listener != null) {
                listener.onPieClick(selected);
            }
            performClick();
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
