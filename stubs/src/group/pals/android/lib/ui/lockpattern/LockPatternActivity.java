// Stand-in for the lock pattern library's activity: a 3x3 grid of dots (indexes 0-8, row by row)
// that the user joins by touch. CreatePattern asks for the pattern twice and returns it; ComparePattern
// returns RESULT_OK when the drawn pattern matches the _Pattern extra and RESULT_FAILED otherwise;
// GetPattern returns what was drawn, or RESULT_FORGOT_PATTERN from its "forgot" button. Returned
// patterns pass through the _EncrypterClass extra's IEncrypter; a _Hold extra comes back unchanged.
// Views are built in code, so it needs no resources.
package group.pals.android.lib.ui.lockpattern;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import group.pals.android.lib.ui.lockpattern.util.IEncrypter;

import java.util.ArrayList;
import java.util.List;

public class LockPatternActivity extends Activity {

    public enum LPMode {
        CreatePattern, ComparePattern, GetPattern
    }

    private static final String PREFIX = LockPatternActivity.class.getName() + ".";
    public static final String _Mode = PREFIX + "mode";
    public static final String _Pattern = PREFIX + "pattern";
    public static final String _Theme = PREFIX + "theme";
    public static final String _Hold = PREFIX + "hold";
    public static final String _EncrypterClass = PREFIX + "encrypter_class";

    public static final int RESULT_FAILED = RESULT_FIRST_USER + 1;
    public static final int RESULT_FORGOT_PATTERN = 8;

    private LPMode mode;
    private String firstPattern;
    private TextView message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int theme = getIntent().getIntExtra(_Theme, 0);
        if (theme != 0) {
            setTheme(theme);
        }
        super.onCreate(savedInstanceState);
        mode = (LPMode) getIntent().getSerializableExtra(_Mode);
        if (mode == null) {
            mode = LPMode.CreatePattern;
        }

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        message = new TextView(this);
        message.setText(mode == LPMode.CreatePattern ? "Draw an unlock pattern" : "Draw your unlock pattern");
        layout.addView(message);
        layout.addView(new PatternView(this));
        Button cancel = new Button(this);
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        layout.addView(cancel);
        if (mode == LPMode.GetPattern) {
            Button forgot = new Button(this);
            forgot.setText("Forgot pattern?");
            forgot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finishWith(RESULT_FORGOT_PATTERN, null);
                }
            });
            layout.addView(forgot);
        }
        setContentView(layout);
    }

    /** Takes one finished pattern, as the dot indexes in the order they were joined. */
    public void onPatternDrawn(int... cells) {
        if (cells.length == 0) {
            return;
        }
        StringBuilder plain = new StringBuilder();
        for (int cell : cells) {
            plain.append(cell);
        }
        String pattern = plain.toString();
        switch (mode) {
            case CreatePattern:
                if (firstPattern == null) {
                    firstPattern = pattern;
                    message.setText("Draw the pattern again to confirm");
                } else if (firstPattern.equals(pattern)) {
                    finishWith(RESULT_OK, encrypt(pattern));
                } else {
                    firstPattern = null;
                    message.setText("The patterns differ. Draw a new unlock pattern");
                }
                break;
            case ComparePattern:
                boolean matches = encrypt(pattern).equals(getIntent().getStringExtra(_Pattern));
                finishWith(matches ? RESULT_OK : RESULT_FAILED, null);
                break;
            case GetPattern:
                finishWith(RESULT_OK, encrypt(pattern));
                break;
        }
    }

    private String encrypt(String pattern) {
        Class<?> encrypterClass = (Class<?>) getIntent().getSerializableExtra(_EncrypterClass);
        if (encrypterClass == null) {
            return pattern;
        }
        try {
            return ((IEncrypter) encrypterClass.newInstance()).encrypt(this, pattern);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + encrypterClass, e);
        }
    }

    private void finishWith(int resultCode, String pattern) {
        Intent data = new Intent();
        if (pattern != null) {
            data.putExtra(_Pattern, pattern);
        }
        if (getIntent().hasExtra(_Hold)) {
            data.putExtra(_Hold, getIntent().getStringExtra(_Hold));
        }
        setResult(resultCode, data);
        finish();
    }

    /** The 3x3 dots; a touch joins each dot it passes over, and lifting the finger ends the pattern. */
    private class PatternView extends View {

        private final List<Integer> cells = new ArrayList<>();
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        PatternView(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int side = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                    ? (int) (300 * getResources().getDisplayMetrics().density)
                    : MeasureSpec.getSize(widthMeasureSpec);
            if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
                side = Math.min(side, MeasureSpec.getSize(heightMeasureSpec));
            }
            setMeasuredDimension(side, side);
        }

        private float cellSize() {
            return getWidth() / 3f;
        }

        private float centerX(int cell) {
            return (cell % 3 + 0.5f) * cellSize();
        }

        private float centerY(int cell) {
            return (cell / 3 + 0.5f) * cellSize();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    cells.clear();
                    // fall through
                case MotionEvent.ACTION_MOVE:
                    for (int cell = 0; cell < 9; cell++) {
                        if (!cells.contains(cell) && Math.hypot(event.getX() - centerX(cell), event.getY() - centerY(cell)) < cellSize() / 3) {
                            cells.add(cell);
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    int[] drawn = new int[cells.size()];
                    for (int i = 0; i < drawn.length; i++) {
                        drawn[i] = cells.get(i);
                    }
                    cells.clear();
                    onPatternDrawn(drawn);
                    break;
                case MotionEvent.ACTION_CANCEL:
                    cells.clear();
                    break;
            }
            invalidate();
            return true;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            paint.setStrokeWidth(cellSize() / 12);
            paint.setColor(Color.CYAN);
            for (int i = 1; i < cells.size(); i++) {
                canvas.drawLine(centerX(cells.get(i - 1)), centerY(cells.get(i - 1)), centerX(cells.get(i)), centerY(cells.get(i)), paint);
            }
            for (int cell = 0; cell < 9; cell++) {
                paint.setColor(cells.contains(cell) ? Color.CYAN : Color.GRAY);
                canvas.drawCircle(centerX(cell), centerY(cell), cellSize() / 8, paint);
            }
        }
    }
}
